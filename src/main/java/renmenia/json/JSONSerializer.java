/*
 * Converts objects to and from javax.json trees by reflection, and handles only fields marked with
 * JSonField. toJson walks a class's declared fields, writes scalars directly, sends arrays and
 * Lists through serializeArray, and recurses into any other value as a nested object.
 * fromJsonObject builds the target with its no-argument constructor, then fills each marked field
 * whose name is a key, choosing the conversion from the field's declared type. The file helpers
 * only open and close streams around these two.
 */
package renmenia.json;

import renmenia.FXManifest;
import renmenia.LibraryFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;

public class JSONSerializer {

	/**
	 * Round trip on a sample manifest: lists the files under an application folder, writes the
	 * manifest as JSON, reads it back and writes the loaded copy to a second file, so the two
	 * outputs can be compared.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		try {
			File f = new File("C:\\Users\\jdoe\\Desktop\\tmp\\test.json");
			FXManifest m = new FXManifest();
			m.acceptDowngrade = true;
			m.launchClass = "fr.lunii.app.Main";
			m.whatsNewPage = "test.html";

			final Path appPath = new File("C:\\Users\\jdoe\\Documents\\GitHub\\sample-app\\target\\app").toPath();
			try {

				Files.walkFileTree(appPath, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						if (Files.isDirectory(file) == false) {
							// Files whose names start with "renmenia" are left out of the
							// manifest file list.
							if (file.getFileName().toString().startsWith("renmenia") == false) {
								m.files.add(new LibraryFile(appPath, file));
							}
						}
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException ex) {
				Logger.getLogger(JSONSerializer.class.getName()).log(Level.SEVERE, null, ex);
			}

			JsonObject o = toJson(m);

			JsonWriter writer = Json.createWriter(new FileOutputStream(f));
			writer.writeObject(o);
			writer.close();
			
			FXManifest loaded = fromJsonFile(FXManifest.class, f);
			JsonWriter writer2 = Json.createWriter(new FileOutputStream(new File("C:\\Users\\jdoe\\Desktop\\tmp\\test2.json")));
			writer2.writeObject(toJson(loaded));
			writer2.close();
			
		} catch (JSonSerializerException ex) {
			Logger.getLogger(JSONSerializer.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Needs an accessible no-argument constructor, because newInstance calls it. JSON keys with no
	 * matching marked field are ignored. A marked field with no key, or of a type no branch below
	 * lists, keeps what the constructor set. Only the listed reflection exceptions are wrapped in
	 * JSonSerializerException; errors from the javax.json getters propagate unchanged.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromJsonObject(Class<T> clazz, JsonObject json) throws JSonSerializerException {
		try {
			// getDeclaredFields covers only fields declared on clazz itself, so inherited fields
			// are never filled.
			Field[] fields = clazz.getDeclaredFields();
			T object = clazz.newInstance();
			
			for (Field f : fields) {
				if (f.getAnnotation(JSonField.class) != null) {
					f.setAccessible(true);
					String name = f.getName();
					Class<?> fieldType = f.getType();
					if (json.containsKey(name)) {
						// The field's declared type, not the kind of JSON value, picks the branch,
						// and the primitive and boxed forms share each branch.
						if (fieldType == Integer.class || fieldType == int.class) {
							f.set(object, json.getInt(name));
						} else if (fieldType == Long.class || fieldType == long.class) {
							// longValue drops any fractional part, so 2.9 is read as 2.
							f.set(object, json.getJsonNumber(name).longValue());
						} else if (fieldType == Float.class || fieldType == float.class) {
							// The number is read as a double and narrowed, so 0.1 becomes 0.1f and
							// values beyond the float range become Infinity.
							f.set(object, (float) json.getJsonNumber(name).doubleValue());
						} else if (fieldType == Double.class || fieldType == double.class) {
							f.set(object, json.getJsonNumber(name).bigDecimalValue().doubleValue());
						} else if (fieldType == String.class) {
							f.set(object, json.getString(name));
						} else if (fieldType == Boolean.class || fieldType == boolean.class) {
							f.set(object, json.getBoolean(name));
						} else if (fieldType == String[].class) {
							JsonArray array = json.getJsonArray(name);
							String[] vals = new String[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = array.getString(i);
							}
							f.set(object, vals);
						} else if (fieldType == List.class) {
							JsonArray objects = json.getJsonArray(name);
							Type type = f.getGenericType();
							Class<?> subFieldType = null;
							// The element class comes from the field's generic signature, and the
							// loop keeps the last type argument, which for List<X> is X; a raw
							// List leaves subFieldType null and the field untouched.
							if (type instanceof ParameterizedType) {
								ParameterizedType parameterizedType = (ParameterizedType) type;
								Type[] actualTypes = parameterizedType.getActualTypeArguments();
								for (Type actualType : actualTypes) {
									subFieldType = (Class<?>) actualType;
								}
							}
							if (subFieldType != null) {
								List<Object> values = new ArrayList<Object>();
								// Each element must be a JSON object and is built by a recursive
								// call, which mirrors how serializeArray writes List elements.
								for (int i = 0; i < objects.size(); ++i) {
									values.add(fromJsonObject(subFieldType, objects.getJsonObject(i)));
								}
								f.set(object, values);
							}
						} else if (fieldType == Boolean[].class) {
							JsonArray array = json.getJsonArray(name);
							Boolean[] vals = new Boolean[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = array.getBoolean(i);
							}
							f.set(object, vals);
						} else if (fieldType == boolean[].class) {
							JsonArray array = json.getJsonArray(name);
							boolean[] vals = new boolean[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = array.getBoolean(i);
							}
							f.set(object, vals);
						} else if (fieldType == Integer[].class) {
							JsonArray array = json.getJsonArray(name);
							Integer[] vals = new Integer[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = array.getInt(i);
							}
							f.set(object, vals);
						} else if (fieldType == int[].class) {
							JsonArray array = json.getJsonArray(name);
							int[] vals = new int[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = array.getInt(i);
							}
							f.set(object, vals);
						} else if (fieldType == Long[].class) {
							JsonArray array = json.getJsonArray(name);
							Long[] vals = new Long[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = array.getJsonNumber(i).longValue();
							}
							f.set(object, vals);
						} else if (fieldType == long[].class) {
							JsonArray array = json.getJsonArray(name);
							long[] vals = new long[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = array.getJsonNumber(i).longValue();
							}
							f.set(object, vals);
						} else if (fieldType == Float[].class) {
							JsonArray array = json.getJsonArray(name);
							Float[] vals = new Float[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = (float) array.getJsonNumber(i).doubleValue();
							}
							f.set(object, vals);
						} else if (fieldType == float[].class) {
							JsonArray array = json.getJsonArray(name);
							float[] vals = new float[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = (float) array.getJsonNumber(i).doubleValue();
							}
							f.set(object, vals);
						} else if (fieldType == Double[].class) {
							JsonArray array = json.getJsonArray(name);
							Double[] vals = new Double[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = array.getJsonNumber(i).doubleValue();
							}
							f.set(object, vals);
						} else if (fieldType == double[].class) {
							JsonArray array = json.getJsonArray(name);
							double[] vals = new double[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = array.getJsonNumber(i).doubleValue();
							}
							f.set(object, vals);
						} else if (fieldType == Short[].class) {
							JsonArray array = json.getJsonArray(name);
							Short[] vals = new Short[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								// Narrowing keeps the low 16 bits, so 70000 is read back as 4464
								// (70000 - 65536).
								vals[i] = (short) array.getInt(i);
							}
							f.set(object, vals);
						} else if (fieldType == short[].class) {
							JsonArray array = json.getJsonArray(name);
							short[] vals = new short[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = (short) array.getInt(i);
							}
							f.set(object, vals);
						} else if (fieldType == char[].class) {
							JsonArray array = json.getJsonArray(name);
							char[] vals = new char[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								// Each char arrives as a one-character string, matching what
								// serializeArray writes for char[]; an empty string throws
								// StringIndexOutOfBoundsException here.
								String s = array.getString(i);
								vals[i] = s.charAt(0);
							}
							f.set(object, vals);
						} else if (fieldType == Byte[].class) {
							JsonArray array = json.getJsonArray(name);
							Byte[] vals = new Byte[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								// The byte cast keeps the low 8 bits, so 200 is read back as -56.
								vals[i] = (byte) array.getInt(i);
							}
							f.set(object, vals);
						} else if (fieldType == byte[].class) {
							JsonArray array = json.getJsonArray(name);
							byte[] vals = new byte[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = (byte) array.getInt(i);
							}
							f.set(object, vals);
						} else if (fieldType == Object[].class) {
							JsonArray array = json.getJsonArray(name);
							// For Object[] the component type is Object itself, which becomes the
							// target class passed to each recursive call.
							Class<?> cls = fieldType.getComponentType();
							Object[] vals = new Object[array.size()];
							for (int i = 0; i < array.size(); ++i) {
								vals[i] = fromJsonObject(cls, array.getJsonObject(i));
							}
							f.set(object, vals);
						}
					}
				}
			}
			return object;
		} catch (IllegalAccessException | IllegalArgumentException | InstantiationException | SecurityException ex) {
			throw new JSonSerializerException(ex);
		}
	}

	/**
	 * The try-with-resources closes the reader and its file stream whether parsing succeeds or
	 * throws; a file that cannot be opened surfaces as FileNotFoundException.
	 */
	public static <T> T fromJsonFile(Class<T> clazz, File file) throws JSonSerializerException, FileNotFoundException {
		try (JsonReader reader = Json.createReader(new FileInputStream(file))) {
			return fromJsonReader(clazz, reader);
		}
	}

	/**
	 * Reads one top-level JSON object, and readObject fails if the input holds an array or another
	 * kind of value instead.
	 */
	public static <T> T fromJsonReader(Class<T> clazz, JsonReader reader) throws JSonSerializerException {
		return fromJsonObject(clazz, reader.readObject());
	}

	/**
	 * Checks boxed arrays first, then primitive arrays, then Lists. Any other value gives null,
	 * and toJson then leaves the field out. The for-each loops unbox the boxed arrays, so a null
	 * element throws NullPointerException.
	 */
	private static JsonArrayBuilder serializeArray(Object o) throws JSonSerializerException {
		if (o instanceof Object[]) {
			JsonArrayBuilder ab = Json.createArrayBuilder();
			if (o instanceof Integer[]) {
				Integer[] values = (Integer[]) o;
				for (int s : values) {
					ab.add(s);
				}
			} else if (o instanceof Float[]) {
				Float[] values = (Float[]) o;
				for (float s : values) {
					// The builder widens each float to double, so 0.1f is written as
					// 0.10000000149011612.
					ab.add(s);
				}
			} else if (o instanceof Double[]) {
				Double[] values = (Double[]) o;
				for (double s : values) {
					ab.add(s);
				}
			} else if (o instanceof Long[]) {
				Long[] values = (Long[]) o;
				for (long s : values) {
					ab.add(s);
				}
			} else if (o instanceof Boolean[]) {
				Boolean[] values = (Boolean[]) o;
				for (boolean s : values) {
					ab.add(s);
				}
			} else if (o instanceof Byte[]) {
				Byte[] values = (Byte[]) o;
				for (byte s : values) {
					// Bytes and shorts widen to int and are written as plain numbers, which
					// fromJsonObject reads back with getInt and narrows again.
					ab.add(s);
				}
			} else if (o instanceof Short[]) {
				Short[] values = (Short[]) o;
				for (short s : values) {
					ab.add(s);
				}
			} else if (o instanceof String[]) {
				String[] values = (String[]) o;
				for (String s : values) {
					ab.add(s);
				}
			} else {
				// Any other object array writes each element as a nested object through toJson.
				Object[] values = (Object[]) o;
				for (Object e : values) {
					ab.add(toJson(e));
				}
			}
			return ab;
		} else if (o instanceof byte[] || o instanceof char[] || o instanceof short[] || o instanceof int[] || o instanceof float[]
				|| o instanceof double[] || o instanceof long[] || o instanceof boolean[]) {
			JsonArrayBuilder ab = Json.createArrayBuilder();
			
			if (o instanceof int[]) {
				int[] values = (int[]) o;
				for (int s : values) {
					ab.add(s);
				}
			} else if (o instanceof float[]) {
				float[] values = (float[]) o;
				for (float s : values) {
					ab.add(s);
				}
			} else if (o instanceof double[]) {
				double[] values = (double[]) o;
				for (double s : values) {
					ab.add(s);
				}
			} else if (o instanceof long[]) {
				long[] values = (long[]) o;
				for (long s : values) {
					ab.add(s);
				}
			} else if (o instanceof boolean[]) {
				boolean[] values = (boolean[]) o;
				for (boolean s : values) {
					ab.add(s);
				}
			} else if (o instanceof byte[]) {
				byte[] values = (byte[]) o;
				for (byte s : values) {
					ab.add(s);
				}
			} else if (o instanceof short[]) {
				short[] values = (short[]) o;
				for (short s : values) {
					ab.add(s);
				}
			}
			 else if (o instanceof char[]) {
				char[] values = (char[]) o;
				for (char s : values) {
					// JSON has no char type, so each char becomes a one-character string.
					ab.add(String.valueOf(s));
				}
			}
			return ab;
		} else if (o instanceof List<?>) {
			JsonArrayBuilder ab = Json.createArrayBuilder();
			List<?> list = (List<?>) o;
			for (Object e : list) {
				ab.add(toJson(e));
			}
			return ab;
		} else {
			return null;
		}
	}

	/**
	 * FileOutputStream truncates f before writing, and try-with-resources closes the writer even
	 * if serialization throws.
	 */
	public static void toJsonFile(Object o, File f) throws JSonSerializerException, FileNotFoundException {
		try (JsonWriter writer = Json.createWriter(new FileOutputStream(f))) {
			writer.writeObject(toJson(o));
		}
	}

	/**
	 * Keys are field names. Null values are skipped, so on reading those fields keep their
	 * constructor values. o must not be null, because getClass is called on it.
	 */
	public static JsonObject toJson(Object o) throws JSonSerializerException {
		Class<?> cls = o.getClass();
		Field[] fields = cls.getDeclaredFields();
		JsonObjectBuilder job = Json.createObjectBuilder();

		for (Field f : fields) {
			if (f.getAnnotation(JSonField.class) != null) {
				try {
					f.setAccessible(true);
					Object object = f.get(o);
					if (object != null) {
						// The branches test the runtime class of the value, so a field declared as
						// Object is serialized by what it holds.
						if (object instanceof Integer) {
							job.add(f.getName(), (int) object);
						} else if (object instanceof Long) {
							job.add(f.getName(), (long) object);
						} else if (object instanceof Float) {
							job.add(f.getName(), (float) object);
						} else if (object instanceof Double) {
							job.add(f.getName(), (double) object);
						} else if (object instanceof Character) {
							// A char goes to the int overload of add, so 'A' is written as the
							// number 65.
							job.add(f.getName(), (char) object);
						} else if (object instanceof Byte) {
							job.add(f.getName(), (byte) object);
						} else if (object instanceof String) {
							job.add(f.getName(), (String) object);
						} else if (object instanceof Boolean) {
							job.add(f.getName(), (boolean) object);
						} else if (object instanceof Object[] || object instanceof byte[] || object instanceof char[]
								|| object instanceof short[] || object instanceof int[] || object instanceof float[]
								|| object instanceof double[] || object instanceof long[] || object instanceof boolean[] ||
								object instanceof List<?>) {
							JsonArrayBuilder builder = serializeArray(object);
							if (builder != null) {
								job.add(f.getName(), builder);
							}
						} else {
							// Any other value is serialized recursively as a nested object, and
							// only its own marked fields appear in it.
							job.add(f.getName(), toJson(object));
						}
					}
				} catch (IllegalArgumentException | IllegalAccessException ex) {
					throw new JSonSerializerException(ex);
				}
			}
		}

		return job.build();
	}
}
