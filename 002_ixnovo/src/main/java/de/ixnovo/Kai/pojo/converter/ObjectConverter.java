/*
 * Stores any Serializable object as Java-serialized bytes and restores it on read. Null and empty
 * data both read back as null, and I/O or class errors are rethrown as RuntimeException.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.DBDataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Beliebiges serialisierbares Objekt als BLOB (Java-Serialisierung).
 */
public class ObjectConverter extends DBDataConverter {

	@Override
	public Object convert2Java(Object jdbcObject) {
		if (jdbcObject == null) {
			return null;
		}
		try {
			byte[] data;
			if (jdbcObject instanceof Blob) {
				Blob blob = (Blob) jdbcObject;
				// Blob offsets start at 1; the length is cast to int, so the whole content is read
				// into one array.
				data = blob.getBytes(1, (int) blob.length());
			} else if (jdbcObject instanceof byte[]) {
				data = (byte[]) jdbcObject;
			} else if (jdbcObject instanceof InputStream) {
				data = ((InputStream) jdbcObject).readAllBytes();
			} else {
				// Values of any other type are returned unchanged, without deserialization.
				return jdbcObject;
			}
			if (data.length == 0) {
				return null;
			}
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
				return ois.readObject();
			}
		} catch (IOException | ClassNotFoundException | SQLException e) {
			throw new RuntimeException("ObjectConverter.convert2Java: " + e.getMessage(), e);
		}
	}

	@Override
	public Object convert2Jdbc(Object object) {
		if (object == null) {
			return null;
		}
		// Objects that are not serializable fail here with a clear message rather than inside
		// writeObject.
		if (!(object instanceof Serializable)) {
			throw new IllegalArgumentException("ObjectConverter: " + object.getClass().getName() + " ist nicht serialisierbar.");
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Closing the ObjectOutputStream first flushes its buffered data, so toByteArray sees
			// the complete serialized form.
			try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
				oos.writeObject(object);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("ObjectConverter.convert2Jdbc: " + e.getMessage(), e);
		}
	}

}
