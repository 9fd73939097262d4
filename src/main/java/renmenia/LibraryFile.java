/*
 * Records one application file as a path relative to the application folder, its size and its MD5
 * digest. The path constructor measures a file on disk, needsUpdate checks a cached copy against
 * the record, and toURL points into the cache.
 */
package renmenia;

import renmenia.json.JSonField;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * One file of the application, named by its path relative to the application folder.
 */
public class LibraryFile {
	@JSonField
	public String file;
	@JSonField
	public long size;
	@JSonField
	public String checksum;

	/**
	 * Leaves file and checksum null and size 0.
	 */
	public LibraryFile() {
	}

	public LibraryFile(Path basepath, Path file) throws IOException {
		// Backslashes become slashes so the stored path is the same on every OS, e.g. base app and
		// file app/lib/a.jar give "lib/a.jar".
		this.file = basepath.relativize(file).toString().replace('\\', '/');
		this.size = Files.size(file);
		this.checksum = md5(file);
	}

	/**
	 * True when the cached file is missing or is not the listed one.
	 */
	public boolean needsUpdate(Path cacheDir) {
		Path path = cacheDir.resolve(file);
		try {
			// Checks are ordered from cheapest to dearest, so the file is hashed only when it
			// exists and has the listed size.
			return !Files.exists(path) || Files.size(path) != size || !checksum.equals(md5(path));
		} catch (IOException ex) {
			// A file that cannot be read or measured counts as needing an update.
			return true;
		}
	}

	public URL toURL(Path cacheDir) {
		try {
			return cacheDir.resolve(file).toUri().toURL();
		} catch (MalformedURLException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private static String md5(Path path) throws IOException {
		try {
			// Reads the whole file into memory, and HexFormat.of() gives lowercase hex.
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(path)));
		} catch (NoSuchAlgorithmException ex) {
			// Rethrown as IOException so callers handle a single checked type.
			throw new IOException(ex);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LibraryFile)) {
			return false;
		}
		LibraryFile other = (LibraryFile) o;
		return size == other.size && Objects.equals(file, other.file) && Objects.equals(checksum, other.checksum);
	}

	@Override
	public int hashCode() {
		return Objects.hash(file, size, checksum);
	}
}
