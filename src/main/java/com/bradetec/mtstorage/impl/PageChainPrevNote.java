/*
 * Records, as a log note, a change to a page's previous-page link together with its chain number,
 * holding both the old and the new values. writeNote writes the type byte and then a fixed 26-byte
 * body. initNote(byte[], int) reads that body in the same order, starting at the page number. The
 * field-based initNote fills the note when the change is made.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

// This note class signals the fact that the previous page pointer has been changed.
final class PageChainPrevNote extends AbstractNote implements IPageNote, IRedoNoteInfo
{
   /**
    * Tag that tells this note apart from the next-page note, whose tag is 7 and whose layout is
    * the same byte for byte.
    */
   static final byte NOTE_TYPE = 6;
   
   byte[] m_scratchBuffer = new byte[8];
   
   long m_pageNumber;
   long m_oldPrevPage;
   long m_newPrevPage;
   byte m_oldChainNumber;
   byte m_newChainNumber;
   
   public String toString()
   {
      return getClass().getName() + " page " + m_pageNumber + " oldPrevPage " + 
         m_oldPrevPage + " newPrevPage " + m_newPrevPage + " oldChainNumber " + 
         m_oldChainNumber + " newChainNumber " + m_newChainNumber;
   }
   
   // IPageNote implementation.
   public long getPageNum()
   {
      return m_pageNumber;
   }
   
   public int writeNote(INoteWriter out) throws IOException
   {
      out.write(PageChainPrevNote.NOTE_TYPE);
      
      // Write the page number.
      BitUtil.putLong(m_scratchBuffer, 0, m_pageNumber);
      out.write(m_scratchBuffer, 0, 8);
      
      // Write the old previous page.
      BitUtil.putLong(m_scratchBuffer, 0, m_oldPrevPage);
      out.write(m_scratchBuffer, 0, 8);
      
      // Write the new previous page.
      BitUtil.putLong(m_scratchBuffer, 0, m_newPrevPage);
      out.write(m_scratchBuffer, 0, 8);
      
      out.write(m_oldChainNumber);
      out.write(m_newChainNumber);

      // 1 + 8 + 8 + 8 + 1 + 1 = 27 bytes; this must change if any field is added to writeNote.
      return 27;
   }

   public void initNote(byte[] buffer, int offset)
   {
      int currentOffset = offset;
      
      m_pageNumber = BitUtil.getLong(buffer, currentOffset);
      currentOffset = currentOffset + 8;
      m_oldPrevPage = BitUtil.getLong(buffer, currentOffset);
      currentOffset = currentOffset + 8;
      m_newPrevPage = BitUtil.getLong(buffer, currentOffset);
      currentOffset = currentOffset + 8;
      m_oldChainNumber = buffer[currentOffset++];
      // The new chain number is the last byte of the 26-byte body that follows the type tag.
      m_newChainNumber = buffer[currentOffset];
   }
   
   void initNote(long pageNumber, long oldPrevPage, long newPrevPage,
      byte oldChainNumber, byte newChainNumber)
   {
      m_pageNumber = pageNumber;
      m_oldPrevPage = oldPrevPage;
      m_newPrevPage = newPrevPage;
      m_oldChainNumber = oldChainNumber;
      m_newChainNumber = newChainNumber;
   }
}
