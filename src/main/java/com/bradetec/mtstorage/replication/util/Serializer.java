package com.bradetec.mtstorage.replication.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class is used for serializing/unserializing objects to/from byte arrays.
 * Objects are streamed into byte arrays using the core Java serializer. This
 * class is thread-safe.
 */
public final class Serializer {

	/**
	 * Return serialized object as a byte array. This method involves pumping
	 * the object through a byte stream.
	 * 
	 * @param   o   The object to serialize.
	 * @return  The object in serialized form.
	 */
	public static byte[] serialize(Object o) {
		try {
			// Prepare

			ByteArrayOutputStream target = new ByteArrayOutputStream();
			// The constructor writes the serialization stream header, which the ObjectInputStream
			// in unserialize reads and checks before the object.
			ObjectOutputStream osw = new ObjectOutputStream(target);
			
			// Write object and close stream
			
			osw.writeObject(o);
			byte[] serialized = target.toByteArray();
			osw.close();
			
			// Return serialized object
			
			return serialized;
		} 
		catch (Exception ex) {
			// Any failure, such as an object that is not serializable, surfaces as an unchecked
			// Error; only the cause's text is kept, not its stack trace.
			throw new Error("serialize failed: "+ ex.toString()); // unexpected
		}
	}
	
	/**
	 * Return unserialized object using a byte array as the source
	 * for the byte stream. This implies that there should be only
	 * one serialized object in the byte array.
	 * 
	 * @param  from    The byte array containing a single object in serialized form.
	 * @param  offset  The position in the byte array where the serialized object starts.
	 * @return The object instance, as unserialized.
	 */
	public static Object unserialize(byte[] from, int offset) {
		try {
			// Prepare input stream & reconstruct object
			
			ByteArrayInputStream source = new ByteArrayInputStream(from, offset, from.length-offset);	
			ObjectInputStream ois = new ObjectInputStream(source);

			// Reconstruct object out of serialized stream
			
			return ois.readObject();
		}
		catch (Exception ex) {
			// Bytes after the first object are ignored.
			throw new Error("unserialize failed: "+ ex.toString()); // unexpected
		}
	}
}
