/*
 * Loads a class by name from either a classes directory, where the dotted name maps to a .class
 * file path, or a jar whose entries are scanned for a matching path, and defines it from the raw
 * bytes. The main method walks a parent directory recursively, collects .class and .jar files, and
 * prints the names derived from the class files. It then tries each file in order: jars go through
 * loadClass, and a loose class file is defined directly when its derived name matches. The first
 * load prints its name and ends the run; otherwise ClassNotFoundException is thrown.
 */
package javatools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public class ClassLoaderFromDir extends ClassLoader {
	/**
	 * Read first as a directory root for class files, and only if that lookup misses, as a jar
	 * path.
	 */
	private final String _jarFileName;

	/**
	 * Constructor. 
	 * @param jarFileName  jar file name or path, or a classes directory.
	 */
	public ClassLoaderFromDir(String jarFileName) {
		_jarFileName = jarFileName;
	}
	
	/**
	 * The inherited loadClass asks the parent loader first and calls this only when the parent
	 * fails, so a class already on the application classpath never reaches here.
	 */
	@Override
	protected Class<?> findClass(String className) throws ClassNotFoundException {
		JarFile jarFile = null;
    	try {
			// For example, "javatools.A" under "build/classes" resolves to
			// build/classes/javatools/A.class.
			File clsFile = new File(_jarFileName, className.replace('.', '/') + ".class");
			if (clsFile.isFile()) { // a classes directory holds each class in its own file
				byte[] classBytes = getClassBytesFromFile(clsFile);
				return defineClass(className, classBytes, 0, classBytes.length);
			}
			// If the path is a directory or missing, this throws IOException, which surfaces as
			// IllegalStateException below, not ClassNotFoundException.
			jarFile = new JarFile(_jarFileName);
			
			Class<?> cls = null;
	    	Enumeration<JarEntry> jarEntries = jarFile.entries();
	    	while (jarEntries.hasMoreElements()) {
	    		JarEntry jarEntry = jarEntries.nextElement();
	    		System.out.println("JarEntry : " + jarEntry.getName());
	    		if (isClassFileName(jarEntry.getName()) == false) {
					continue;
	    		}

	    		String canonicalClassName = toCanonicalClassName(jarEntry.getName());
	    		System.out.println("JarEntry to Canonical class name : " + canonicalClassName);

	    		// The first entry whose converted name matches wins, and the scan stops.
	    		if (className.equals(canonicalClassName)) {
	    			byte[] classBytes = getClassBytesFromJar(jarFile, jarEntry);
	    			cls = defineClass(canonicalClassName, classBytes, 0, classBytes.length);
	    			break;
	    		}
	    	}
	    	if (cls == null) {
	    		throw new ClassNotFoundException(className);
	    	}
			return cls;
		} catch (IOException e) {
			// I/O failures become unchecked, so callers catching only ClassNotFoundException will
			// not see them.
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			// Runs on every exit, including the early return from the directory branch, where
			// jarFile is still null.
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException ie) {
					// ignore
				}
			}
		}
	}
	
	private byte[] getClassBytesFromJar(JarFile jarFile, JarEntry jarEntry) throws IOException {
		InputStream is = jarFile.getInputStream(jarEntry);
		// The buffer is sized from the entry's declared uncompressed size.
		byte[] isBuff = new byte[(int) jarEntry.getSize()];
		// a single read may return fewer bytes for compressed entries
		int offset = 0;
		while (offset < isBuff.length) {
			int count = is.read(isBuff, offset, isBuff.length - offset);
			// End of stream stops the loop even if the buffer is not yet full.
			if (count < 0) {
				break;
			}
			offset += count;
		}
		is.close();

		return isBuff;
	}
	
	private byte[] getClassBytesFromFile(File clsFile) throws IOException {
		InputStream is = new FileInputStream(clsFile);
		byte[] isBuff = new byte[(int) clsFile.length()];
		is.read(isBuff, 0, isBuff.length);
		is.close();
		
		return isBuff;
	}
	
	private boolean isClassFileName(String name) {
		return name.endsWith(".class");
	}
	
	private String toCanonicalClassName(String name) {
    	// "javatools/A.class" becomes "javatools.A"; the index taken from the unconverted name
    	// still fits because replace keeps the length.
    	return name.replace('/', '.').substring(0, name.lastIndexOf(".class"));
    }

	public static void main(String[] args) throws Exception {
		// Exactly two arguments are required: the class name, then the directory.
		if (args.length != 2) {
			printUsage();
			return;
		}
		
		String targetClassName = args[0]; // ex) javatools.ClassLoaderFromDir
		System.out.println("Target class : " + targetClassName);
		String parentDirName = args[1]; // ex) build
		System.out.println("Parent directory : " + parentDirName);

		File parentDir = new File(parentDirName);
		System.out.println("Parent canonical path : " + parentDir.getCanonicalPath());
		
		List<File> fileList = getFileList(parentDir);
		
		printClassName(parentDir, fileList);

		for (File file : fileList) {
			// A jar is its own root; any other file uses parentDir/classes, the same prefix
			// getClassName strips.
			ClassLoaderFromDir loader = new ClassLoaderFromDir(isJarName(file.getName()) ? file.getPath() : new File(parentDir, "classes").getPath());
			Class<?> cls;
			if (isJarName(file.getName())) {
				try {
					cls = loader.loadClass(targetClassName);
				} catch (ClassNotFoundException e) {
					continue; // a jar without the target is passed over
				}
			} else if (getClassName(parentDir, file).equals(targetClassName)) {
				byte[] classBytes = loader.getClassBytesFromFile(file);
				// Calling defineClass directly skips parent delegation and findClass, and main can
				// call this protected method because it is in the same class.
				cls = loader.defineClass(targetClassName, classBytes, 0, classBytes.length);
			} else {
				continue;
			}
			System.out.println("Loaded class : " + cls.getName());
			return;
		}
		throw new ClassNotFoundException(targetClassName);
	}

	private static void printUsage() {
		String usage = "usage : javatools.ClassLoaderFromDir [ClassPath] [DirPath]\n"
				+ "\n"
				+ "  ClassPath   canonical class path.\n"
				+ "              (e.g. javatools.ClassLoaderFromDir)\n"
				+ "  DirPath     parent directory\n"
				+ "              (e.g. build)\n";
		System.out.println(usage);
	}
	
	private static List<File> getFileList(File parentDir) throws IOException {
		List<File> fileList = new ArrayList<File>();

		File[] children = parentDir.listFiles();
		for (File child : children) {
			if (child.isDirectory()) {
				// Recursion flattens the whole tree, so class files and jars at any depth are
				// tried.
				fileList.addAll(getFileList(child));
	    	} else if (isClassJarName(child.getName())) {
	    		System.out.println("Add to list : " + child.getCanonicalPath());
	    		fileList.add(child);
	    	}
		}
		
		return fileList;
	}
	
	private static boolean isClassJarName(String name) {
		return isClassName(name) || isJarName(name);
	}
	
	private static boolean isClassName(String name) {
		return name.endsWith(".class");
	}
	
	private static boolean isJarName(String name) {
		return name.endsWith(".jar");
	}

	private static void printClassName(File parentDir, List<File> fileList) throws IOException {
		for (File file : fileList) {
			if (isClassName(file.getName()) == false) {
				continue;
			}
			System.out.println("print class name : " + getClassName(parentDir, file));
		}
	}
	
	private static String getClassName(File parentDir, File classFile) throws IOException {
		// the parent directory path followed by ".classes." is the ignored prefix.
		String ignoreString = parentDir.getCanonicalPath().replace(File.separatorChar, '.') + ".classes.";
		String className = classFile.getCanonicalPath().replace(File.separatorChar, '.').replaceFirst(Pattern.quote(ignoreString), "");
		// For parent /p/build and file /p/build/classes/javatools/A.class:
		// ".p.build.classes.javatools.A.class" minus ".p.build.classes." gives
		// "javatools.A.class", then "javatools.A".
		return className.substring(0, className.lastIndexOf(".class"));
	}
	
}
