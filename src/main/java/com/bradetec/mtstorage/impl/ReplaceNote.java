/*
 * Logs the replacement of one fragment of an object, addressed by a dbkey that yields its page and
 * slot. The new bytes are always stored in the note, and the old bytes only when undo data is
 * kept. The body has variable length: flags decide whether the old bytes, the class type and the
 * total object length are present. writeNote and initNote(byte[], int) must test the same
 * conditions in the same order, or decoding will drift out of step.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

// This class is used to signal that an existing object has been replaced with
// another whose data is put in the note itself.
final class ReplaceNote extends AbstractNote implements IObjectsBufferNote, IRedoNoteInfo
{
   static final byte NOTE_TYPE = 10;
   
   byte[] m_scratchBuffer = new byte[8];
   
   long m_dbkey;
   boolean m_noUndoData;
   boolean m_lead;
   boolean m_last;
   int m_classType;
   long m_totalObjectLength;
   byte[] m_oldValue;
   int m_oldOffset;
   short m_oldLength;
   byte[] m_newValue;
   int m_newOffset;
   short m_newLength;
   
   public String toString()
   {
      return getClass().getName() + " dbk " + m_dbkey + " lead " + m_lead;
   }
   
   // IObjectsBufferNote implementation.
   public long getDbkey()
   {
      return m_dbkey;
   }
   
   // IPageNote implementation.
   public long getPageNum()
   {
      return Dbkey.getPageNumber(m_dbkey);
   }
   
   public byte getSlotNum()
   {
      return Dbkey.getSlot(m_dbkey);
   }
   
   /**
    * Returns the stored total length for a lead fragment that is not last. Returns the fragment's
    * own old length when it is both lead and last. Any non-lead fragment throws an Error.
    */
   long getObjectOldLength()
   {
      if (!m_lead)
         throw new Error("Only the leading fragment can return the object's length.");
         
      if (m_lead && !m_last)
         return m_totalObjectLength;
      else
         return m_oldLength;
   }
   
   public int writeNote(INoteWriter out) throws IOException
   {
      int noteLength = 0;
      
      out.write(ReplaceNote.NOTE_TYPE);
      out.write(m_noUndoData ? (byte)1 : (byte)0);
      noteLength += 2;
      
      BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
      out.write(m_scratchBuffer, 0, 8);
      noteLength += 8;
      
      // The old length is always written; the old value only when there is undo data.
      BitUtil.putShort(m_scratchBuffer, 0, m_oldLength);
      out.write(m_scratchBuffer, 0, 2);
      noteLength += 2;
      if (!m_noUndoData)
      {
         out.write(m_oldValue, m_oldOffset, m_oldLength);
         noteLength += m_oldLength;
      }
      
      // Write the lead/last flag.
      out.write(m_lead ? (byte)1 : (byte)0);
      noteLength++;
      out.write(m_last ? (byte)1 : (byte)0);
      noteLength++;
      
      // Write the new value out.
      BitUtil.putShort(m_scratchBuffer, 0, m_newLength);
      out.write(m_scratchBuffer, 0, 2);
      noteLength += 2;
      out.write(m_newValue, m_newOffset, m_newLength);
      noteLength += m_newLength;
      
      // Only a leading fragment carries the class type, and only a leading fragment followed by
      // others carries the 8-byte total length. Example with undo data, lead and last, 10 old
      // bytes and 12 new bytes: 2 + 8 + 2 + 10 + 2 + 2 + 12 + 4 = 42.
      if (m_lead)
      {
         BitUtil.putInt(m_scratchBuffer, 0, m_classType);
         out.write(m_scratchBuffer, 0, 4);
         noteLength += 4;
      }
      
      if (m_lead && !m_last)
      {
         BitUtil.putLong(m_scratchBuffer, 0, m_totalObjectLength);
         out.write(m_scratchBuffer, 0, 8);
         noteLength += 8;
      }
      
      return noteLength;
   }

   public void initNote(byte[] buffer, int offset)
   {
      int currentOffset = offset;
      
      // Decoding starts at the undo flag, so the offset must point just past the type byte.
      m_noUndoData = (buffer[currentOffset++] == 1);
      m_dbkey = BitUtil.getLong(buffer, currentOffset);
      currentOffset = currentOffset + 8;
      m_oldLength = BitUtil.getShort(buffer, currentOffset);
      currentOffset = currentOffset + 2;
      // The old value is not copied; it refers into the buffer by offset and length.
      // The old value bytes are only present when there is undo data.
      m_oldValue = buffer;
      m_oldOffset = currentOffset;
      // With no undo data, no old bytes follow the length, so the lead flag is read straight after
      // it.
      if (!m_noUndoData)
         currentOffset = currentOffset + m_oldLength;
      m_lead = (buffer[currentOffset++] == 1);
      m_last = (buffer[currentOffset++] == 1);
      
      // Read the new value.
      m_newLength = BitUtil.getShort(buffer, currentOffset);
      currentOffset = currentOffset + 2;
      m_newValue = buffer;
      m_newOffset = currentOffset;
      currentOffset += m_newLength;

      if (m_lead)
      {
         m_classType = BitUtil.getInt(buffer, currentOffset);
         currentOffset = currentOffset + 4;
      }
      
      // The total length is present only for a leading fragment that is not last, the same test
      // writeNote uses.
      if (m_lead && !m_last)
      {
         m_totalObjectLength = BitUtil.getLong(buffer, currentOffset);
         currentOffset = currentOffset + 8;
      }
   }
   
   void initNote(long dbkey, boolean lead, boolean last, int classType, long totalObjectLength, byte[] oldValue,
      int oldOffset, short oldLength, byte[] newValue, int newOffset, short newLength)
   {
      m_dbkey = dbkey;
      m_lead = lead;
      m_last = last;
      m_classType = classType;
      m_totalObjectLength = totalObjectLength;
      m_oldValue = oldValue;
      m_oldOffset = oldOffset;
      m_oldLength = oldLength;
      m_newValue = newValue;
      m_newOffset = newOffset;
      m_newLength = newLength;
      
      // A null old value is the only thing that marks the note as having no undo data. writeNote
      // relies on that flag to skip the old bytes.
      if (m_oldValue == null)
         m_noUndoData = true;
      else
         m_noUndoData = false;
   }
}
