/*
 * Records, as a log note, a change to a page's next-page link and chain number, keeping both the
 * old and the new values. writeNote writes a type byte and then a fixed 26-byte body.
 * initNote(byte[], int) decodes that body back into the fields, so both methods must keep the same
 * field order. The other initNote fills the fields when the change is first made.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

// This note class signals the fact that the next page pointer has been changed.
final class PageChainNextNote extends AbstractNote implements IPageNote, IRedoNoteInfo
{
   /**
    * Type tag written first by writeNote. initNote never reads it back, because decoding starts at
    * the page number, so its offset must already point past the tag.
    */
   static final byte NOTE_TYPE = 7;
   
   /**
    * Reused for every long in writeNote, and each putLong overwrites it. Each value must therefore
    * be written out before the next one is encoded into it.
    */
   byte[] m_scratchBuffer = new byte[8];
   
   long m_pageNumber;
   long m_oldNextPage;
   long m_newNextPage;
   byte m_oldChainNumber;
   byte m_newChainNumber;
   
   public String toString()
   {
      return getClass().getName() + " page " + m_pageNumber + " oldNextPage " + 
         m_oldNextPage + " newNextPage " + m_newNextPage + " oldChainNumber " + 
         m_oldChainNumber + " newChainNumber " + m_newChainNumber;
   }
   
   // IPageNote implementation.
   public long getPageNum()
   {
      return m_pageNumber;
   }
   
   public int writeNote(INoteWriter out) throws IOException
   {
      out.write(PageChainNextNote.NOTE_TYPE);
      
      // Write the page number.
      BitUtil.putLong(m_scratchBuffer, 0, m_pageNumber);
      out.write(m_scratchBuffer, 0, 8);
      
      // Write the old next page.
      BitUtil.putLong(m_scratchBuffer, 0, m_oldNextPage);
      out.write(m_scratchBuffer, 0, 8);
      
      // Write the new next page.
      BitUtil.putLong(m_scratchBuffer, 0, m_newNextPage);
      out.write(m_scratchBuffer, 0, 8);
      
      out.write(m_oldChainNumber);
      out.write(m_newChainNumber);

      // 1 type byte + 3 longs of 8 bytes + 2 chain bytes = 27, which matches exactly what was just
      // written.
      return 27;
   }

   public void initNote(byte[] buffer, int offset)
   {
      int currentOffset = offset;
      
      m_pageNumber = BitUtil.getLong(buffer, currentOffset);
      currentOffset = currentOffset + 8;
      m_oldNextPage = BitUtil.getLong(buffer, currentOffset);
      currentOffset = currentOffset + 8;
      m_newNextPage = BitUtil.getLong(buffer, currentOffset);
      currentOffset = currentOffset + 8;
      m_oldChainNumber = buffer[currentOffset++];
      m_newChainNumber = buffer[currentOffset];
   }
   
   void initNote(long pageNumber, long oldNextPage, long newNextPage,
      byte oldChainNumber, byte newChainNumber)
   {
      m_pageNumber = pageNumber;
      m_oldNextPage = oldNextPage;
      m_newNextPage = newNextPage;
      m_oldChainNumber = oldChainNumber;
      m_newChainNumber = newChainNumber;
   }
}
