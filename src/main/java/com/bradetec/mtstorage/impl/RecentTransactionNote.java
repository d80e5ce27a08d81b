/*
 * Logs a change to a page's recent-transaction number, holding the page number and the old and new
 * transaction numbers. writeNote writes a type tag followed by three longs. initNote(byte[], int)
 * reads the three longs back in that order, from an offset just past the tag. The field-based
 * initNote fills the note when the change is made.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

// This note is logged when the recent transaction field in the page is modified.
final class RecentTransactionNote extends AbstractNote implements IPageNote, IRedoNoteInfo
{
   static final byte NOTE_TYPE = 9;
   
   byte[] m_scratchBuffer = new byte[8];
   
   long m_pageNumber;
   long m_oldTransactionNum;
   long m_newTransactionNum;
   
   // IPageNote implementation.
   public long getPageNum()
   {
      return m_pageNumber;
   }
   
   public int writeNote(INoteWriter out) throws IOException
   {
      out.write(RecentTransactionNote.NOTE_TYPE);
      
      // Write the page number.
      BitUtil.putLong(m_scratchBuffer, 0, m_pageNumber);
      out.write(m_scratchBuffer, 0, 8);
      
      // Write the old transaction number.
      BitUtil.putLong(m_scratchBuffer, 0, m_oldTransactionNum);
      out.write(m_scratchBuffer, 0, 8);
      
      // Write the new transaction number.
      BitUtil.putLong(m_scratchBuffer, 0, m_newTransactionNum);
      out.write(m_scratchBuffer, 0, 8);
      
      // Type tag (1) + three longs (24) = 25 bytes.
      return 25;
   }

   public void initNote(byte[] buffer, int offset)
   {
      int currentOffset = offset;
      
      m_pageNumber = BitUtil.getLong(buffer, currentOffset);
      currentOffset = currentOffset + 8;
      m_oldTransactionNum = BitUtil.getLong(buffer, currentOffset);
      currentOffset = currentOffset + 8;
      // No toString override exists here, unlike the sibling page notes.
      m_newTransactionNum = BitUtil.getLong(buffer, currentOffset);
   }
   
   void initNote(long pageNumber, long oldTransactionNum,
      long newTransactionNum)
   {
      m_pageNumber = pageNumber;
      m_oldTransactionNum = oldTransactionNum;
      m_newTransactionNum = newTransactionNum;
   }
}
