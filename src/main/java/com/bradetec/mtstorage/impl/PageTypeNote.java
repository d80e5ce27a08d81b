/*
 * Logs a change to one page's type byte, carrying the page number with the old and the new type.
 * writeNote writes a type tag and a 10-byte body. initNote(byte[], int) decodes that body from the
 * page number onward, in the same order.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

// This note class is used to signal that a page's type has been changed.
final class PageTypeNote extends AbstractNote implements IPageNote, IRedoNoteInfo
{
   static final byte NOTE_TYPE = 8;
   
   byte[] m_scratchBuffer = new byte[8];
   
   long m_pageNum;
   byte m_oldPageType;
   byte m_newPageType;
   
   public String toString()
   {
      return getClass().getName() + " page " + m_pageNum + " old type " + 
         m_oldPageType + " newPageType " + m_newPageType;
   }
   
   public long getPageNum()
   {
      return m_pageNum;
   }
   
   public int writeNote(INoteWriter out) throws IOException
   {
      out.write(PageTypeNote.NOTE_TYPE);
      
      BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
      out.write(m_scratchBuffer, 0, 8);
      
      out.write(m_oldPageType);
      out.write(m_newPageType);
      
      // Type tag (1) + page number (8) + old and new type bytes (2) = 11.
      return 11;
   }

   public void initNote(byte[] buffer, int offset)
   {
      int currentOffset = offset;
      
      m_pageNum = BitUtil.getLong(buffer, currentOffset);
      currentOffset = currentOffset + 8;
      m_oldPageType = buffer[currentOffset++];
      // Reading ends at the new type, the last byte of the body.
      m_newPageType = buffer[currentOffset];
   }
   
   void initNote(long pageNum, byte oldPageType, byte newPageType)
   {
      m_pageNum = pageNum;
      m_oldPageType = oldPageType;
      m_newPageType = newPageType;
   }
}
