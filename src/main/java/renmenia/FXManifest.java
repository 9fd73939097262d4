/*
 * Describes the application to start as JSON fields: a time stamp, the class to launch, a page,
 * native libraries to preload and the list of files. load reads one from any URL through
 * JSONSerializer, and isNewerThan compares two by time stamp alone. equals and hashCode cover
 * every field, including the file list.
 */
package renmenia;

import renmenia.json.JSONSerializer;
import renmenia.json.JSonField;
import renmenia.json.JSonSerializerException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonException;

/**
 * The manifest (app.json) of the application that the launcher keeps in its cache and starts.
 */
public class FXManifest {
	/**
	 * Set when the manifest is built; a later time stamp makes a newer manifest.
	 */
	@JSonField
	public long ts = System.currentTimeMillis();
	@JSonField
	public String launchClass;
	@JSonField
	public String whatsNewPage;
	@JSonField
	public boolean acceptDowngrade = false;
	/**
	 * Comma-separated names for System.loadLibrary.
	 */
	@JSonField
	public String preloadNativeLibraries;
	@JSonField
	public List<LibraryFile> files = new ArrayList<>();

	/**
	 * JsonException from javax.json is unchecked, so it is wrapped in JSonSerializerException;
	 * errors from opening the URL pass through as IOException.
	 */
	public static FXManifest load(URI uri) throws IOException, JSonSerializerException {
		try (InputStream input = uri.toURL().openStream()) {
			return JSONSerializer.fromJsonReader(FXManifest.class, Json.createReader(input));
		} catch (JsonException ex) {
			throw new JSonSerializerException(ex);
		}
	}

	/**
	 * Splits on commas only, without trimming, so "a, b" gives "a" and " b", and split drops
	 * trailing empty parts, so "a,b," gives two names; the list is fixed-size.
	 */
	public List<String> getPreloadNativeLibraryList() {
		if (preloadNativeLibraries == null || preloadNativeLibraries.isEmpty()) {
			return Collections.emptyList();
		}
		return Arrays.asList(preloadNativeLibraries.split(","));
	}

	/**
	 * Strictly greater, so equal time stamps are not newer.
	 */
	public boolean isNewerThan(FXManifest other) {
		return ts > other.ts;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FXManifest)) {
			return false;
		}
		FXManifest other = (FXManifest) o;
		// files is compared with List.equals, which compares entries with LibraryFile.equals.
		return ts == other.ts && acceptDowngrade == other.acceptDowngrade && Objects.equals(launchClass, other.launchClass)
				&& Objects.equals(whatsNewPage, other.whatsNewPage) && Objects.equals(preloadNativeLibraries, other.preloadNativeLibraries)
				&& Objects.equals(files, other.files);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ts, launchClass, whatsNewPage, acceptDowngrade, preloadNativeLibraries, files);
	}
}
