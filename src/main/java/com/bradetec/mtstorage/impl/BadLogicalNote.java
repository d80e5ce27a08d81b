/*
 * A logical note that carries no data: only its one-byte type is written, and reading it back just
 * clears the inherited start flag.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BadLogicalNote extends LogicalNote {

	BadLogicalNote() {
	}

	byte getType() {
		return NOTE_TYPE;
	}

	public int writeNote(INoteWriter writer) throws IOException {
		writer.write(getType());
		return 1;
	}

	public void initNote(byte[] buffer, int offset) {
		m_start = false;
	}

	void initNote() {
		m_start = false;
	}

	public String toString() {
		return getClass().getName();
	}

	static final byte NOTE_TYPE = 59;

}
