package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/*
 * A file that is accessed via RandomAccessFile with a small buffer in front
 * It assumes that writes are relatively small, and that they are ordered
 * As it is written, the buffer is filled.  When the next write does not
 * fall inside the buffer, the buffer is written to disk.
 * 
 * On sync and on close, the buffer is also always written to disk.
 */
final class BufferedRandomAccessFile {

	/**
	 * Exercises the buffer with alternating sequential writes and back-seeks, then reads backwards
	 * over the same range.
	 */
	public static void main(String[] args) throws Exception {
		int BUF_SIZE = 10;
		byte[] buffer = new byte[BUF_SIZE];
		BufferedRandomAccessFile bFile = new BufferedRandomAccessFile(
			new File("log_test"),
			"rw",
			BUF_SIZE);

		for (int i = 0; i < 30; i++) {
			buffer[0] = (byte) i;
			if (i % 2 == 0) {
				bFile.write(buffer);
				bFile.seek(i * BUF_SIZE);
			}
			buffer[BUF_SIZE - 1] = (byte) i;
			bFile.write(buffer);
		}

		for (int i = 29; i >= 0; i--) {
			bFile.seek(i * BUF_SIZE);
			bFile.read(buffer);
		}
		bFile.close();
	}

	/**
	 * Constructor
	 * @param file    the file used for this BufferedRandomAccessFile
	 * @param mode    the mode needed for the file "r", or "rw"
	 * @param bufSize the size needed for the buffer
	 */
	BufferedRandomAccessFile(File file, String mode, int bufSize) throws FileNotFoundException, IOException {
		m_file = new RandomAccessFile(file, mode);
		// Writing to a file opened with "r" fails in write, because the buffer array is null.
		if (mode.equals("r"))
			// a read only file does not have a buffer
			m_buffer = null;
		else
			m_buffer = new byte[bufSize];
		m_bufferContentSize = 0;
		m_position = 0;
		// The buffer starts empty at end of file, so the first write lands after existing content.
		m_bufferPosition = m_file.length();
	}

	/**
	 * Returns the size of the file plus the buffer.
	 * @return the logical length of the file
	 */
	long length() throws IOException {
		// Buffered bytes may extend past the file on disk, so the logical length takes the larger
		// of the two.
		return MAX(m_file.length(), m_bufferPosition + m_bufferContentSize);
	}

	/**
	 * Move to a position in the file.
	 * If the buffer is empty, it is moved to the new position as well.
	 *
	 * @param pos the position in the file
	 */
	void seek(long pos) throws IOException {
		m_position = pos;
		// A non-empty buffer keeps its origin; write decides later whether the new position still
		// falls inside it.
		if (m_bufferContentSize == 0)
			m_bufferPosition = m_position;
	}

	/**
	 * Write the data into a buffer
	 *
	 * If the current position is not inside the buffer, the buffer is
	 * written out first.
	 *
	 * @param data the data to be written
	 */
	void write(byte[] data) throws IOException {
		// Positions inside the buffer's capacity are written in place, so overlapping rewrites
		// need no flush. Data longer than the space left in the buffer flushes it first, and data
		// longer than the whole buffer goes straight to the file.
		if (m_position < m_bufferPosition
			|| m_position + data.length > m_bufferPosition + m_buffer.length)
			// new content position is not in the current buffer
			writeBuffer();
		if (data.length > m_buffer.length) {
			m_file.seek(m_position);
			m_file.write(data);
			m_position += data.length;
			m_bufferPosition = m_position;
			return;
		}
		// The flush above sets the buffer origin to the current position, so this offset lies
		// between 0 and the buffer length.
		int positionInBuffer = (int) (m_position - m_bufferPosition);  /* m_position-m_bufferPosition < buffer.size=> cast (int) is possible */
		System.arraycopy(data, 0, m_buffer, positionInBuffer, data.length);
		// Rewriting earlier bytes never shrinks the content; with content 6 and a 2-byte write at
		// offset 2, the size stays 6.
		m_bufferContentSize = (int) MAX(positionInBuffer + data.length, m_bufferContentSize);
		m_position += data.length;
	}

	/**
	 * Read data
	 *
	 * If reading in the buffer, we only need to read the data in the buffer.
	 * @param data data read
	 */
	void read(byte[] data) throws IOException {
		// Reads partly outside the buffered bytes go to disk. The buffer is flushed first, so
		// unflushed bytes in that range are included.
		if (m_position < m_bufferPosition
			|| m_position + data.length > m_bufferPosition + m_bufferContentSize) {
			writeBuffer();
			// Data to be read not fully in buffer.
			// See if filepointer needs to be moved.
			if (m_file.getFilePointer() != m_position)
				m_file.seek(m_position);
			// read data from file
			m_file.read(data);
			m_position += data.length;
		} else {
			// otherwise read from buffer
			int positionInBuffer = (int) (m_position - m_bufferPosition);  /* m_position-m_bufferPosition < buffer.size=> cast (int) is possible */
			System.arraycopy(m_buffer, positionInBuffer, data, 0, data.length);
			m_position += data.length;
		}
	}

	/**
	 * Closes the file and releases any system resources associated with it.
	 */
	void close() throws IOException {
		// Pending bytes are flushed before the file is closed; otherwise they would be lost.
		writeBuffer();
		m_file.close();
		m_buffer = null;
	}

	/**
	 * Always flushes to the OS; doSync additionally forces data to the device.
	 */
	void sync(boolean doSync) throws IOException {
		writeBuffer();
		if (doSync)
			m_file.getFD().sync();
	}

	/**
	 * Writes the buffered content into the random access file.
	 *
	 * When writting to the file, the following cases are checked
	 * 1.  File pointer needs moving
	 * 2.  Content is written out
	 */
	private void writeBuffer() throws IOException {
		if (m_bufferContentSize > 0) {
			if (m_file.getFilePointer() != m_bufferPosition)
				// case 1:  If positions mismatch, move file pointer
				m_file.seek(m_bufferPosition);
			// case 2:  finally write the content out
			m_file.write(m_buffer, 0, m_bufferContentSize);
			m_bufferContentSize = 0;
		}
		// the buffer now starts at the current position
		m_bufferPosition = m_position;
	}

	/**
	 * Returns the maximum of the two long values provided.
	 * @param a a value for comparison.
	 * @param b another value for comparison.
	 * @return the maximum value of a and b.
	 */
	private static long MAX(long a, long b) {
		return a > b ? a : b;
	}

	private RandomAccessFile m_file;
	private byte[] m_buffer;
	long m_position;
	int m_bufferContentSize;
	long m_bufferPosition;
}
