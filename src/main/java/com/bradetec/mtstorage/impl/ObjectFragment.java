package com.bradetec.mtstorage.impl;

/**
 * A fragment of an object that can be initialized or just read.
 * The layout for the first fragment is as follows:
 * <pre>
 * ------------------------------------
 * |           Fragment               |
 * |----------------------------------|
 * |    Header    |      Data         |
 * |----------------------------------|
 * ------------------------------------
 *
 *        Header Length = 23 bytes
 * --------------------------------------
 * | Total Length      2 bytes            |
 * | Flags             1 byte             |
 * | Class Type        4 bytes            |
 * | Next Fragment     8 bytes            |
 * | Total Object Size 8 bytes            |
 * --------------------------------------
 *
 * </pre>
 *
 * The layout for the last fragment is as follows:
 * <pre>
 * ------------------------------------
 * |           Fragment               |
 * |----------------------------------|
 * |    Header    |      Data         |
 * |----------------------------------|
 * ------------------------------------
 *
 *        Header Length = 3 bytes
 *
 * --------------------------------------
 * | Total Length      2 bytes            |
 * | Flags             1 byte             |
 * --------------------------------------
 *
 * </pre>
 *
 * The layout for any other fragment is as follows:
 * <pre>
 * ------------------------------------
 * |           Fragment               |
 * |----------------------------------|
 * |    Header    |      Data         |
 * |----------------------------------|
 * ------------------------------------
 *
 *        Header Length = 15 bytes
 *
 * --------------------------------------
 * | Total Length      2 bytes            |
 * | Flags             1 byte             |
 * | Unused            4 bytes            |
 * | Next Fragment     8 bytes            |
 * --------------------------------------
 *
 * </pre>
 *
 * ObjectFragment provides ability to access the fragment header
 * information.
 */
final class ObjectFragment
{
	/**
	 * Offsets in the header.
	 */
	private static final short FRAGMENT_SIZE_OFFSET = 0;

	private static final short FLAGS_OFFSET = 2;

	private static final short CLASS_TYPE_OFFSET = 3;

	/**
	 * The next-fragment key follows a 4-byte class type slot that other fragments leave unused.
	 */
	private static final short NEXT_FRAGMENT_OFFSET = 7;

	/**
	 * 15 + 8 gives the 23-byte lead header.
	 */
	private static final short TOTAL_OBJECT_SIZE_OFFSET = 15;

	/**
	 * The flags field.
	 */
	private static final byte LEAD_FLAG   = 0x01;
	private static final byte LAST_FLAG   = 0x02;
	private static final byte NOT_INITIALIZED_FLAG = 0x04;

	static final short MAX_HEADER = 23;

	/**
	 * The fragment buffer and the offset in the buffer where the
	 * fragment begins.
	 */
	private byte[] m_buffer;
	private short  m_offset;

	/**
	 * The header and data length.
	 */
	private short m_headerLength;
	private short m_fragmentLength;

	/**
	 * Flags.
	 */
	private boolean m_lead;
	private boolean m_last;
	private boolean m_notInitialized;

	/**
	 * Constructor for the fragment.  The semantics of this are the following:
	 * If the start of the fragment is available then the length of the header and
	 * data is set appropriately; however, more that the header might not be available.
	 * Use the get total fragment length to see if enough data is present.
	 */
	ObjectFragment(byte[] buffer, short offset)
	{
		m_buffer = buffer;
		m_offset = offset;

		// The flags decide the header size, so they are decoded before any length is derived.
		byte flags = m_buffer[m_offset + FLAGS_OFFSET];

		m_lead = (flags & LEAD_FLAG) != 0;
		m_last = (flags & LAST_FLAG) != 0;
		m_notInitialized = (flags & NOT_INITIALIZED_FLAG) != 0;

		m_headerLength = calcHeaderLength(m_lead, m_last);
		// The data length may exceed what is in the buffer; callers check the total length against
		// what is available.
		m_fragmentLength = (short)(getTotalFragmentLength() - m_headerLength);
	}

	/**
	 * As defined above.
	 * @param lead Is the leading fragment or not.
	 * @param last Is the last fragment or not.
	 * @return The length of the fragment header.
	 */
	static short calcHeaderLength(boolean lead, boolean last)
	{
		// A lead fragment always uses the full 23-byte header, even when it is also the last
		// fragment.
		if (lead)
			return MAX_HEADER;
		// A last fragment has only length and flags: 3 bytes.
		if (last)
			return FLAGS_OFFSET + 1;
		// A middle fragment: 7 + 8 = 15 bytes.
		return NEXT_FRAGMENT_OFFSET + 8;
	}

	/**
	 * Creates the header fields for the object.
	 * @param buffer The buffer to use.
	 * @param offset The start offset for the fragment.
	 * @param totalFragmentLength Total length.
	 * @param lead true if the first fragment.
	 * @param last true is last fragment.
	 */
	static void createHeader(byte[] buffer, short offset,
                    		 short totalFragmentLength,
                    		 int classType,
                    		 boolean lead, boolean last,
                    		 int totalObjectLength)
	{
		BitUtil.putShort(buffer, offset, totalFragmentLength);

		// Write the flags field.
		byte flags = (byte)((lead ? LEAD_FLAG : 0) +
							(last ? LAST_FLAG : 0) +
		                    NOT_INITIALIZED_FLAG);
		buffer[offset + FLAGS_OFFSET] = flags;

		if (lead) BitUtil.putInt(buffer, offset + CLASS_TYPE_OFFSET, classType);

		// A single-fragment object stores no total size; getObjectLength uses the data length
		// then.
		if (lead && !last)
			BitUtil.putLong(buffer, offset + TOTAL_OBJECT_SIZE_OFFSET, totalObjectLength);
	}

	/*
	 * Clears the not initialized flag.
	 */
	void setInitialized()
	{
		m_buffer[m_offset + FLAGS_OFFSET] =
				(byte)(m_buffer[m_offset + FLAGS_OFFSET] & ~NOT_INITIALIZED_FLAG);
	}

	/**
	 * True if this fragment is the lead or beginning fragment of the object.
	 * @return True if this fragment is the lead fragment.
	 */
	boolean isLeadFragment() { return m_lead; }

	/**
	 * True if this fragment is not initialized; therefore access just returns default values.
	 * @return True if this fragment is not initialized.
	 */
	boolean notInitialized() { return m_notInitialized; }

	/**
	 * True if this fragment is the last fragment of the object.
	 * @return True if this fragment is the last fragment.
	 */
	boolean isLastFragment() { return m_last; }

	/**
	 * Total fragment length, header plus data length.
	 * @return The total fragment length.
	 */
	short getTotalFragmentLength()
	{
		return BitUtil.getShort(m_buffer, m_offset);
	}

	/**
	 * Total fragment data length not including the header.
	 * @return The fragment data length.
	 */
	short getFragmentLength()
	{
		return m_fragmentLength;
	}

	/**
	 * Set the total fragment length, header plus data length.
	 * @param totalLength The total length including the header.
	 */
	void setTotalFragmentLength(short totalLength)
	{
		BitUtil.putShort(m_buffer, m_offset, totalLength);
		m_fragmentLength = (short) (totalLength - m_headerLength);
	}

	/**
	 * The length of the header to the data portion of the fragment.
	 * @return The length of the header.
	 */
	short getFragmentHeaderLength()
	{
		return m_headerLength;
	}

	/**
	 * Complete object length.  Only valid for the lead fragment.
	 * @return The total object length.
	 */
	long getObjectLength()
	{
		if (!m_lead) throw new Error("Not Lead");
		// For multi-fragment objects the length is a stored long, read from offset 15.
		if (!m_last) return BitUtil.getLong(m_buffer, m_offset + TOTAL_OBJECT_SIZE_OFFSET);
		return m_fragmentLength;
	}

	/**
	 * DBKey of the next fragment of the object.  This field is not valid for the
	 * last fragment.
	 * @return The DBKey of the next fragment.
	 */
	long getNextFragmentDbkey()
	{
		if (m_last) throw new Error("Last fragment");
		return BitUtil.getLong(m_buffer, m_offset + NEXT_FRAGMENT_OFFSET);
	}

	/**
	 * Sets the DBKey of the next fragment of the object.  This field is not valid for the
	 * last fragment.
	 * @param nextDbkey The DBKey of the next fragment of the object.
	 */
	void setNextFragmentDbkey(long nextDbkey)
	{
		if (m_last) throw new Error("Last fragment");
		BitUtil.putLong(m_buffer, m_offset + NEXT_FRAGMENT_OFFSET, nextDbkey);
	}

	/**
	 * Class type of that this object was serialized from.  This field is valid only for
	 * the lead fragment.
	 * @return The class type code.
	 */
	int getClassType()
	{
		if (!m_lead) throw new Error("Not lead fragment");
		return BitUtil.getInt(m_buffer, m_offset + CLASS_TYPE_OFFSET);
	}

	/**
	 * Update the fragment with the new data.  The header must still be in place.
	 * @param findBuffer Data buffer to update the fragment data with
	 * @param off Offset in findBuffer of object to update
	 */
	void updateData(byte[] findBuffer, int off)
	{
		// Copies exactly the data length; the source must hold that many bytes from off.
		System.arraycopy(findBuffer, off, m_buffer, m_offset + m_headerLength, m_fragmentLength);
	}

	/**
	 * Returns the offset within the index buffer of the data portion of the
	 * fragment starting offset.
	 */
	int getPayloadOffset()
	{
		return m_offset + m_headerLength;
	}

	/**
	 * Gets the object data from the fragment.  The header must still be in place.
	 * @param destination The destination buffer.
	 * @param offset The offset to start getting the data.
	 * @return The amount of data tranferred form the fragment.
	 */
	int getData(byte[] destination, int offset)
	{
		int roomInDestination = destination.length - offset;
		// Copies only what fits in the destination, so the return value can be less than the data
		// length.
		int readCount = Constants.MIN(roomInDestination, m_fragmentLength);
		if (readCount > 0)
			System.arraycopy(m_buffer, m_offset + m_headerLength, destination, offset, readCount);
		return readCount;
	}

}
