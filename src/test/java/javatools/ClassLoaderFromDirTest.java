/*
 * Tests ClassLoaderFromDir against real class files and jars built at run time. compile writes a
 * source string into a fresh temporary folder and runs the system Java compiler. jar packs two
 * compiled classes into a jar, and dir lays out a directory holding a classes tree and a lib jar.
 * Tests then load classes through the loader directly or through main, whose standard output is
 * captured as a string.
 */
package javatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassLoaderFromDirTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private void compile(String source, File outDir) throws IOException {
		File src = new File(_tmp.newFolder(), "Src.java");
		Files.write(src.toPath(), source.getBytes());
		// The compiler returns 0 on success and null streams fall back to the standard ones, so a
		// bad source string fails here instead of later as a missing class.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", outDir.getPath(), src.getPath()));
	}

	/** other.World extends other.Base, both packed in jarFile. */
	private File jar(File jarFile) throws IOException {
		File classes = _tmp.newFolder();
		compile("package other; class Base {} class World extends Base {}", classes);
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile))) {
			// Entry names keep the package path so other.World resolves to other/World.class; Base
			// must be packed too because defining World needs its superclass.
			for (String name : new String[] { "other/Base.class", "other/World.class" }) {
				jar.putNextEntry(new JarEntry(name));
				jar.write(Files.readAllBytes(new File(classes, name).toPath()));
			}
		}
		return jarFile;
	}

	/** A DirPath named name holding classes/demo/Hello.class, its superclass demo.Base and lib/world.jar. */
	private File dir(String name) throws IOException {
		File dir = _tmp.newFolder(name);
		compile("package demo; class Base {} class Hello extends Base {}", new File(dir, "classes"));
		new File(dir, "lib").mkdir();
		jar(new File(dir, "lib/world.jar"));
		return dir;
	}

	private String main(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// main reports through System.out, so it is swapped for a buffer, and finally restores it
		// even when main throws.
		System.setOut(new PrintStream(bytes));
		try {
			ClassLoaderFromDir.main(args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void printsUsageWithOtherThanTwoArguments() throws Exception {
		assertTrue(main("demo.Hello").startsWith("usage : javatools.ClassLoaderFromDir [ClassPath] [DirPath]"));
	}

	@Test
	public void loadsClassAndItsSuperclassFromJar() throws Exception {
		ClassLoaderFromDir loader = new ClassLoaderFromDir(jar(_tmp.newFile("world.jar")).getPath());
		Class<?> world = loader.loadClass("other.World");
		assertSame(loader, world.getClassLoader());
		// Both loaders being the same object shows the superclass was defined by this loader from
		// the jar, not found elsewhere.
		assertSame(loader, world.getSuperclass().getClassLoader());
		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("no.Such"));
	}

	@Test
	public void mainListsPrintsAndLoadsClassFile() throws Exception {
		File dir = dir("build");
		String out = main("demo.Hello", dir.getPath());
		assertTrue(out.contains("Add to list : " + new File(dir, "classes/demo/Hello.class").getCanonicalPath()));
		assertTrue(out.contains("print class name : demo.Hello"));
		assertTrue(out.contains("Loaded class : demo.Hello"));
		// A second directory whose name has a space, parentheses and a plus must still load the
		// class.
		assertTrue(main("demo.Hello", dir("build (1)+").getPath()).contains("Loaded class : demo.Hello"));
	}

	@Test
	public void mainLoadsTargetFromJar() throws Exception {
		assertTrue(main("other.World", dir("build").getPath()).contains("Loaded class : other.World"));
	}

	@Test
	public void mainRefusesTargetNoFileHolds() throws Exception {
		File dir = dir("build");
		// The exception leaves main and passes through the helper unchanged.
		assertThrows(ClassNotFoundException.class, () -> main("no.Such", dir.getPath()));
	}
}
