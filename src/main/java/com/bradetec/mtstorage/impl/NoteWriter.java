package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.replication.ReplicationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * This class provides the interface for writing notes to the log.  It also
 * keeps track of the note id used to track position in the log.
 * The note id's are assigned from this class.
 */
final class NoteWriter implements INoteWriter
{
	/** four for the starting length in the note. */
	static final short HEADER_LENGTH = 4;

	/** four for the ending length in the note. */
	static final short TRAILER_LENGTH = 4;

	/** The header and the trailer. */
	static final short HEADER_PLUS_TRAILER_LENGTH = HEADER_LENGTH + TRAILER_LENGTH;

    /**
     * The DB environment directory.
     */
    private File m_dbDir;

	/**
	 * The VirtualLogFile handles page reads and writes necessary for
	 * the note operations.
	 */
	private VirtualLogFile m_virtualLog;

	/** To write an integer or a byte. */
	private byte[] m_scratchBuffer;

	/** The log will write the end information in the VirtualLogFile
	 * of where the next note has to written.
	 */
	private LogEndIndicator m_logEndInidicator;

	/** Next available note id for a new note. */
	private long m_nextNoteID;

	/** Note ID just after last transaction end note. */
	private long m_IDAfterLargestTransEnd;

	/** The write offset in the current log page.
	 */
	private int m_currentPageOffset;

	/** ActivePages does the work of interfacing to the VirtualLogFile.
	 */
	private ActivePages m_activePages;

	/** Used from replication to stop waiting threads when it is time to close. */
	private boolean m_stopWaitingForReplicationData;

	/** To Create the NoteWriter storage engine component which writes the
	 * notes to the log.
	 *
	 * @param dbDir The DB environment directory.
	 */
	NoteWriter(File dbDir)
    {
        m_dbDir = dbDir;
        // Four bytes hold either one byte value or one int length, the size of a note header.
        m_scratchBuffer = new byte[HEADER_LENGTH];
        m_stopWaitingForReplicationData = false;
	}

	/**
	 * Get the VirtualLogFile used by this writer.
	 *
	 * @return The VirtualLogFile.
	 */
	VirtualLogFile getVirtualLog() { return m_virtualLog; }

	/** Release the log pages up to the page of the given note.
	 *
	 * @param noteID The note whose page is used for the release.
	 * @throws IOException
	 */
	void releaseLog(long noteID) throws IOException
	{
        m_virtualLog.releasePages(VirtualLogFile.noteIDPageNum(noteID));
	}

	/** Release the pages of the log.
	 */
	void releaseLog() throws IOException
	{
        m_virtualLog.releasePages();
	}

	/** To open the database environment.
	 *
	 * @param parameters Storage engine parameter values.
	 * @throws IOException
	 */
	void open(HashMap parameters) throws IOException
	{
        m_virtualLog = new VirtualLogFile(m_dbDir, parameters);
        m_logEndInidicator = m_virtualLog.getIndicator();
        m_nextNoteID = m_logEndInidicator.getNextNoteID();
        m_IDAfterLargestTransEnd = m_nextNoteID;
        // Resumes writing at the offset within the page where the next note ID points, so a
        // partially filled last page is appended to, not overwritten.
        m_currentPageOffset = VirtualLogFile.noteIDOffestInPage(m_nextNoteID);
        // Must be created after m_nextNoteID is set, since ActivePages reads it to decide whether
        // the first page's existing data is needed.
        m_activePages = new ActivePages();
	}

	/**
	 * To Close the database environment.
	 *
	 * @throws IOException
	 */
	void close() throws IOException
    {
        m_virtualLog.close();
    }

	/**
	 * To get a property metrics values for the database environment administration.
	 *
	 * @param values Properties that will be filled in with metrics values.
	 * @param dbRoot Database environment name
	 */
	void getMetrics(Properties values, String dbRoot)
	{
		if (m_virtualLog != null)
			m_virtualLog.getMetrics(values, dbRoot);
	}

	/**
	 * To get the next note ID to be used for the next note.
	 *
	 * @return the next note ID.
	 */
	synchronized long getNextNoteID() {return m_nextNoteID;}

	/**
	 * To get the note ID just after the last transaction end note.
	 *
	 * @return the note ID after last transaction end.
	 */
	synchronized long getIDAfterLastTransEnd() {return m_IDAfterLargestTransEnd;}

	/** Stop the thread waiting to read replication data.
	 */
	synchronized void stopWaitingForData()
	{
		m_stopWaitingForReplicationData = true;
		notifyAll();
	}

	/** Get replication data starting at the given note.  Waits until data
	 * is available or waiting is stopped.
	 *
	 * @param startingID The requested NoteID.
	 *
	 * @return The ReplicationDataIndicator, or null if waiting was stopped.
	 * @throws InterruptedException
	 * @throws IOException
	 */
	synchronized ReplicationManager.ReplicationDataIndicator getReplicationData(
					long startingID, boolean firstLogRequest)
		throws InterruptedException, IOException
	{
		// Clears any earlier stop request so only a stop issued during this call ends the wait.
		m_stopWaitingForReplicationData = false;
		while (true)
		{
			if (m_stopWaitingForReplicationData)
			{
				m_stopWaitingForReplicationData = false;
				return null;
			}

			// Data becomes available through writes that call notifyAll in forceTailToDisk; the
			// loop rechecks after every wakeup.
			ReplicationManager.ReplicationDataIndicator indicator =
					m_virtualLog.getReplicationData(startingID, firstLogRequest);
			if (indicator != null) return indicator;

			wait();
		}
	}

	/** Write the notes in the replication data to the log.
	 * Checkpoint notes are not written to the log but returned for processing.
	 *
	 * @param buffer The replication buffer.
	 * @param startingID The starting NoteID.
	 * @param dataOffset The starting offset of the data.
	 * @param totaldataLength The usuable replication buffer length (non-headers).
	 * @param firstNoteOffset On the first processing request this field is
	 * set to -1.  If the processing stops at a checkpoint note then
	 * this field is used in the following request to start processing
	 * at the checkpoint note.
	 * @return If a checkpoint note is found then this method returns the
	 * offset to the checkpoint note.  -1 will be returned if it is a simple
	 * log page transfer.
	 * @throws IOException
	 */
	synchronized int replicateNotes(byte[] buffer, long startingID,
					int dataOffset, int totaldataLength,
					int firstNoteOffset,
					long[] lastNoteID,
					CheckpointNote[] checkpointNote)
		throws IOException
	{
		lastNoteID[0] = -1;
		boolean firstNote = true;
		// -1 means a fresh request; otherwise processing resumes at the checkpoint note returned
		// by the previous call.
		int currentNotePointer = (firstNoteOffset == -1) ?
									dataOffset :
									firstNoteOffset;
		while (currentNotePointer - dataOffset < totaldataLength)
		{
			// Stop at a checkpoint note and return it, except for the note
			// a following request starts at.
			if ((!firstNote || firstNoteOffset == -1) &&
				NoteFactory.isCheckpointNote(buffer[currentNotePointer + HEADER_LENGTH]))
			{
				// The checkpoint note is returned rather than written; its body starts one byte
				// past the header, after the type code.
				checkpointNote[0] = (CheckpointNote)
					NoteFactory.createNote(buffer[currentNotePointer + HEADER_LENGTH],
										   buffer, currentNotePointer + HEADER_LENGTH + 1);
				return currentNotePointer;
			}
			firstNote = false;

			// Each note begins with its full length, header and trailer included, so adding it
			// moves to the next note.
			int noteLength = BitUtil.getInt(buffer, currentNotePointer);
			// A zero or negative length would loop forever or go backwards, so the data is
			// rejected.
			if (noteLength <= 0)
				throw new IOException("noteLength " + noteLength +
										" total data length " + totaldataLength +
										" first note offset " + firstNoteOffset +
										" start ID " + startingID +
										" offset in page " + VirtualLogFile.noteIDOffestInPage(startingID));
			lastNoteID[0] = writeNote(buffer, currentNotePointer, noteLength);
			currentNotePointer += noteLength;
		}
		return -1;
	}

	/** Remove the page headers from the replication data received.
	 *
	 * @param buffer The byte array of note data.
	 * @param dataOffset The start offset of the note data.
	 * @param startID The starting NoteID.
	 * @param dataLength The length of the replicated data.
	 * @return The final length of the replicated data.
	 */
	static int removePageHeaders(byte[]buffer, int dataOffset, long startID, int dataLength)
	{
		// The first page header lies at the next page boundary, unless the data starts exactly on
		// a boundary.
		int offsetInPage = VirtualLogFile.noteIDOffestInPage(startID);
		int crntHeader = (offsetInPage == 0) ? 0 : LogPage.PAGE_LENGTH - offsetInPage;
		int headerNum = 1;
		// Each log page starts with an 8-byte header; the payload after each one is shifted left
		// by 8 bytes per header seen so far, packing the notes together.
		while (crntHeader + 8 <= dataLength)
		{
			int segmentOffset = dataOffset + crntHeader + 8;
			int amountToCopy =
					Constants.MIN(LogPageHeader.PAYLOAD_BYTES_IN_PAGE,
								  dataLength - (crntHeader + 8));
			if (amountToCopy > 0)
			{
				System.arraycopy(buffer, segmentOffset,
									buffer, segmentOffset - 8 * headerNum,
									amountToCopy);
			}
			headerNum++;
			crntHeader += LogPage.PAGE_LENGTH;
		}
		// For example, 2 headers removed from 20000 bytes of data gives 19984.
		int revisedLength = dataLength - (headerNum - 1) * 8;
		return revisedLength;
	}

	/**
	 * A method to write a note that is in the passed in buffer.
	 *
	 * @param buffer The buffer with the note in it.
	 * @param srcNoteOffset Offset in the buffer of the start of the note..
	 * @param fullNoteLength Length of the note including the header and trailer.
	 * @return noteID The note ID.
	 * @throws IOException
	 */
	private long writeNote(byte[] buffer, int srcNoteOffset, int fullNoteLength) throws IOException
	{
		// The note length without the header and trailer.
		int noteLength = fullNoteLength - HEADER_PLUS_TRAILER_LENGTH;

		// Signal end of IO Buffer use.
		m_activePages.doneWithBuffers();

		// Update the note id.
		long noteID = m_nextNoteID;

		// The note already carries its own header and trailer, so it is copied as-is and its end
		// is marked in the page.
		write(buffer, srcNoteOffset, fullNoteLength, true);
		m_nextNoteID = VirtualLogFile.calcNoteIDOffset(m_nextNoteID, fullNoteLength);

		if (NoteFactory.isTransactionEndNote(buffer[srcNoteOffset + HEADER_LENGTH]))
			m_IDAfterLargestTransEnd = m_nextNoteID;

		m_logEndInidicator.setNoteIDInfo(noteID, m_nextNoteID);

		// Signal end of IO Buffer use.
		m_activePages.doneWithBuffers();

		return noteID;
	}

	/**
	 * Write the note to the end of an appendable log.
	 *
	 * @param note  The note to write.
	 * @return The note ID.
	 * @throws IOException
	 */
	synchronized long writeNote(INote note) throws IOException
	{
		// Signal end of IO Buffer use.
		m_activePages.doneWithBuffers();

		// Update the note id.
		long noteID = m_nextNoteID;

		// Keep the offset in the page so the prefix length can be saved.
		int offsetInPageOfThisNote = m_currentPageOffset;
		// A zero length is written first; the real length is known only after the body is written.
		BitUtil.putInt(m_scratchBuffer, 0, 0);
		write(m_scratchBuffer, 0, HEADER_LENGTH, false);

		// The body length is the note's own byte count plus 8 for the two length fields.
		int noteLength = note.writeNote(this) + HEADER_PLUS_TRAILER_LENGTH;

		// Write the length as the last step.
	    BitUtil.putInt(m_scratchBuffer, 0, noteLength);
		// The trailing length goes last, so a note is complete only once its trailer exists.
		write(m_scratchBuffer, 0, HEADER_LENGTH, true);

		// Store the prefix length.
		m_activePages.writePrefixLength(m_scratchBuffer, offsetInPageOfThisNote);

		// Advances the note ID only after the full note is in the pages.
		m_nextNoteID = VirtualLogFile.calcNoteIDOffset(m_nextNoteID, noteLength);

		if (note instanceof TransactionEndNote)
			m_IDAfterLargestTransEnd = m_nextNoteID;

		m_logEndInidicator.setNoteIDInfo(noteID, m_nextNoteID);

		// Signal end of IO Buffer use.
		m_activePages.doneWithBuffers();

		// If the log has a lot of data waiting for replication processing then
		// the note will be forced to disk.
		if (m_virtualLog.muchLogToReplicate()) forceTailToDisk();

		return noteID;
	}

	/** To force the latest log updates to disk.
	 *
	 * @return The last written note ID.
	 * @throws IOException
	 */
	synchronized long forceTailToDisk() throws IOException
	{
		// Offset 0 means the current page holds nothing new yet.
		boolean mustWriteCurrentPage = m_currentPageOffset != 0;
		m_virtualLog.forceToDisk(mustWriteCurrentPage ? m_activePages.getCurrentPage() : null);
		// Wakes replication readers blocked in getReplicationData.
		notifyAll();
		return m_logEndInidicator.getLastWrittenNoteID();
	}

	/** Takes a user data buffer and writes it to the end of an appendable log.  This
	 * flavor does a transfer from the buffer into the open page and writes these
	 * pages to the end of the log.
	 *
	 * @param buffer  The source IO buffer to pull from.
	 * @param offset  The offset in the IO buffer.
	 * @param length  The length to read
	 * @param markLogHeader If true the note end pointer is stored in the page.
	 * @throws IOException
	 */
	private void write(byte[] buffer, int offset, int length, boolean markLogHeader) throws IOException
	{
		int spaceNeeded = length;
		int srcOffset = offset;
		byte[] currentBuffer = m_activePages.getCurrentPage().getBuffer();

		while (spaceNeeded > 0)
		{
			// A full page is replaced lazily here as well as after each write, so a write never
			// starts on a full page.
			if (m_currentPageOffset == LogPage.PAGE_LENGTH)
			{
				m_activePages.getNextPage();
				currentBuffer = m_activePages.getCurrentPage().getBuffer();
			}

			int availableBufferSpace = LogPage.PAGE_LENGTH - m_currentPageOffset;
			int byteCount = Constants.MIN(availableBufferSpace, spaceNeeded);

			System.arraycopy(buffer, srcOffset, currentBuffer, m_currentPageOffset, byteCount);
			m_currentPageOffset += byteCount;
			spaceNeeded -= byteCount;
			srcOffset += byteCount;
		}

		// Save the end pointer of the note in the page.
		if (markLogHeader)
			m_activePages.getCurrentPage().storeNoteEndPointer(m_currentPageOffset - 1);

		// Moving on right away means the current page is never left full.
		if (m_currentPageOffset == LogPage.PAGE_LENGTH)
			m_activePages.getNextPage();
	}

	/**
	 * To write a single byte to the end of the appendable log.
	 *
	 * @param value The value written.
	 * @throws IOException
	 */
	@Override
	public void write(byte value) throws IOException
	{
		m_scratchBuffer[0] = value;
		write(m_scratchBuffer, 0, 1, false);
	}

	/**
	 * To write a block of data to the end of the appendable log.
	 *
	 * @param buffer The user data buffer.
	 * @param offset The offset in the buffer where the transfer will start.
	 * @param length The length of data to be transferred.
	 * @throws IOException
	 */
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		write(buffer, offset, length, false);
	}

	/**
	 * Keeps the pages touched by the note being written; the first entry is the page where that
	 * note started.
	 */
	private class ActivePages
	{
		private ArrayList m_activeList;

		ActivePages() throws IOException
		{
			// Reads the first page's old contents only when writing resumes in mid-page.
			boolean needDataOfFirstPage =
						VirtualLogFile.noteIDOffestInPage(m_nextNoteID) != 0;
			m_activeList = new ArrayList();
			m_activeList.add(m_virtualLog.getNextPageForWrite(needDataOfFirstPage));
		}

		void getNextPage() throws IOException
		{
			m_activeList.add(m_virtualLog.getNextPageForWrite(false));
			// Writing on a new page starts past its 8-byte page header.
			m_currentPageOffset = 8;
		}

		/**
		 * Returns the current page, the most recently added one.
		 */
		LogPage getCurrentPage()
		{
			return (LogPage)m_activeList.get(m_activeList.size() - 1);
		}

		/** Writes the length prefix of the note at its start in the first page,
		 * continuing in the second page if it does not fit.
		 */
		void writePrefixLength(byte[] src, int prefixInFirstPage)
		{
			// Write the prefix length.
			int availableInFirstPage = LogPage.PAGE_LENGTH - prefixInFirstPage;
			LogPage page = (LogPage)m_activeList.get(0);
			byte[] buffer = page.getBuffer();
			int howManyToCopy = Constants.MIN(4, availableInFirstPage);
			for (int i = 0, j = prefixInFirstPage; i < howManyToCopy; ++i, ++j)
				buffer[j] = src[i];
			// A prefix split across a page boundary continues in the second page just after its
			// 8-byte header.
			if (availableInFirstPage < 4)
			{
				buffer = ((LogPage)m_activeList.get(1)).getBuffer();
				for (int i = howManyToCopy, j = 8;
						i < 4; ++i, ++j)
					buffer[j] = src[i];
			}
		}

		/**
		 * Called before and after each note so that writePrefixLength's index 0 is the note's
		 * starting page.
		 */
		void doneWithBuffers() throws IOException
		{
			// Write the buffers to the log to free the running list.
			if (m_activeList.size() > 1)
			{
				// Write the tail up to the page before the last.  Save the last page in the list
				// for the next append since it can be partially filled.
				LogPage oneBeforeLast = (LogPage)m_activeList.get(m_activeList.size() - 2);
				// Earlier pages are complete; the last is kept since later notes may still fill
				// it.
				m_virtualLog.writeTail(oneBeforeLast.getPageNum());

				LogPage lastPage = (LogPage)m_activeList.get(m_activeList.size() - 1);
				m_activeList = new ArrayList();
				m_activeList.add(lastPage);
			}
		}
	}
}
