/*
 * Checks the JSON serializer and the manifest types: a manifest with files and a class with array
 * fields are written and read back, the serializer must leave no file open, and
 * LibraryFile.needsUpdate is checked against missing, differing and matching cached files. The
 * open-file check reads /proc/self/fd, so it needs a system that has /proc.
 */
package renmenia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import renmenia.json.JSONSerializer;
import renmenia.json.JSonField;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestTest {

	@TempDir
	Path dir;

	@Test
	void manifestWithFilesSurvivesJsonRoundTrip() throws Exception {
		Path app = Files.createDirectories(dir.resolve("app/lib"));
		Files.writeString(app.resolve("a.jar"), "abc");
		FXManifest manifest = new FXManifest();
		manifest.launchClass = "app.Main";
		manifest.whatsNewPage = "whatsnew.html";
		manifest.files.add(new LibraryFile(dir.resolve("app"), app.resolve("a.jar")));

		File json = dir.resolve("app.json").toFile();
		JSONSerializer.toJsonFile(manifest, json);
		// Equality covers ts and the file list, so the time stamp and every LibraryFile must come
		// back unchanged.
		assertEquals(manifest, JSONSerializer.fromJsonFile(FXManifest.class, json));
	}

	/**
	 * Public and static with public fields so the serializer can create it and set its fields.
	 */
	public static class ArrayFields {
		@JSonField
		public String[] names;
		@JSonField
		public Object[] objects;
	}

	@Test
	void stringAndObjectArraysAreReadBack() throws Exception {
		ArrayFields fields = new ArrayFields();
		fields.names = new String[] { "a", "b" };
		fields.objects = new Object[] { new ArrayFields() };
		File json = dir.resolve("fields.json").toFile();
		JSONSerializer.toJsonFile(fields, json);
		ArrayFields read = JSONSerializer.fromJsonFile(ArrayFields.class, json);
		assertArrayEquals(fields.names, read.names);
		// ArrayFields has no equals, so the nested object is checked only by the array length.
		assertEquals(1, read.objects.length);
	}

	@Test
	void jsonFilesAreClosedAfterUse() throws Exception {
		File json = dir.resolve("app.json").toFile();
		JSONSerializer.toJsonFile(new FXManifest(), json);
		JSONSerializer.fromJsonFile(FXManifest.class, json);
		Path file = json.toPath().toRealPath();
		// Each entry is a symbolic link to a file this process has open; the real path makes the
		// comparison match the link target.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> opens(fd, file)));
		}
	}

	private static boolean opens(Path fd, Path file) {
		try {
			// An entry that is not a link or has closed in the meantime throws and counts as not
			// open.
			return Files.readSymbolicLink(fd).equals(file);
		} catch (IOException ex) {
			return false;
		}
	}

	@Test
	void libraryFileNeedsUpdateUnlessTheCachedFileIsTheListedOne() throws Exception {
		Path app = Files.createDirectories(dir.resolve("app/lib"));
		Files.writeString(app.resolve("a.jar"), "abc");
		LibraryFile lib = new LibraryFile(dir.resolve("app"), app.resolve("a.jar"));
		assertEquals("lib/a.jar", lib.file);

		Path cache = dir.resolve("cache");
		assertTrue(lib.needsUpdate(cache));
		Files.createDirectories(cache.resolve("lib"));
		// "abd" has the same 3-byte size as "abc", so only the checksum comparison can report the
		// change.
		Files.writeString(cache.resolve("lib/a.jar"), "abd");
		assertTrue(lib.needsUpdate(cache));
		Files.writeString(cache.resolve("lib/a.jar"), "abc");
		assertFalse(lib.needsUpdate(cache));
	}
}
