package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

/**
 * This class provides the class type and size of an object.
 */
public final class ObjectInfo implements IObjectInfo
{
	/**
	 * The class type of the object returned by the operation.
	 */
	int m_classType;

	/**
	 * The size of the object returned by the operation.
	 */
	int m_size;

	/** Construct an object info class.
	 *
	 * @param classType The class type of the object returned by the operation.
	 * @param size The size of the object returned by the operation.
	 */
	ObjectInfo(int classType, int size)
	{
		// Holds values reported by an operation whether or not it succeeded.
		m_classType = classType;
		m_size = size;
	}

	/**
	 * To get the class type of the object returned by the operation regardless of success.
	 *
	 * @return The class type of the object returned by the operation.
	 */
	@Override
	public int getClassType() { return m_classType; }

	/**
	 * To get the size of the object returned by the operation regardless of success.
	 *
	 * @return The size of the object returned by the operation.
	 */
	@Override
	public int getSize() { return m_size; }
}
