/*
 * Turns an object into bytes with Java object serialization and back. Null or empty input returns
 * null. On failure, toByteArray returns null and toObject returns what it had read so far; both
 * print the stack trace.
 */
package com.quatelix.ota.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationUtil {

	/**
	 * 功能：将对象转成二进制数据
	 * 
	 * @param object
	 * @return
	 */
	public static byte[] toByteArray(Object object) {
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.flush();
			// The flush comes first so the serialized data held in the object stream's buffer is
			// in the bytes.
			byte[] bytes = baos.toByteArray();
			oos.close();
			baos.close();
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 功能：将二进制数据转成对象
	 * 
	 * @param bytes
	 * @return
	 */
	public static Object toObject(byte[] bytes) {

		if (bytes == null || bytes.length == 0) {
			return null;
		}
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		Object object = null;
		try {
			// Expects the header written by ObjectOutputStream, so the input must come from
			// toByteArray or an equivalent serializer.
			ObjectInputStream ois = new ObjectInputStream(is);
			object = ois.readObject();
			ois.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
}
