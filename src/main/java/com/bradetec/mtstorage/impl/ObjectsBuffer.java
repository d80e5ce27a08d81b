package com.bradetec.mtstorage.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * An ObjectsBuffer object presents a view of an object buffer.
 * The view is a list of byte arrays, each of which contains the data for one
 * object or one part of an object.
 * The list is referenced using slot (object key) numbers and in order of data
 * arrangement on the data page.
 * The class has two main jobs: controlling access to the object buffer and
 * performing garbage collection on the buffer.
 * The methods, which access the object buffer, provide low-level, direct scalar
 * access and are only used by the transactional wrappers, not by client code.
 *
 */

/**
 Object pointers

 The object buffer starts with a preamble holding a flags byte, the
 transaction number, a bit array of used slots, a bit array of slots pending
 deletion and one object pointer per slot. The pointer values are offsets
 into the object buffer. A pointer value of zero indicates an unused
 pointer/slot.
 <p>
 Free space is calculated by computing the difference between the buffer length
 and the sum of all the object lengths. Note that each object is stored
 contiguously, but the entire object might be broken up into several
 "object fragments" to allow the object to be larger than a data page buffer.
 For free space calculation purposes, these fragments are complete objects, in
 that each fragment has its own header.
 */

final class ObjectsBuffer extends AbstractContentBuffer
{
   // flag values for delete types
   static final byte NO_LOGGING = 0;
   static final byte NO_UNDO_DATA_LOGGING = 1;
   static final byte FULL_LOGGING = 2;

   // The line separator property.
   private static final String LINE_SEPARATOR = System.getProperty("line.separator");

   // When true, a delete copies the deleted data into the delete note so
   // that it can be undone.
   private static final boolean STORE_DELETED_DATA_IN_NOTE = true;

   // The number of object slots in each object buffer.
   private static final short NUM_SLOTS = 127;

   // Set to true to check object and buffer integrity after each operation.
   private static final boolean CHECK_INTEGRITY = false;

   // Debugging
   private static final boolean DEBUG = false;

   // Masks for retrieving bit fields from the flags field in the header.  The
   // meanings are:
   private static final byte NEEDS_REORG_FLAG = 0x01; // Bit indicating needs reorg.


   // Offsets of various fields in the object buffer preamble.
   // These should always reflect the layout of the byte array.

   // Descriptor byte
   private static final short FLAG_OFFSET = 0;
   // Transaction number of this buffer.
   private static final short TRANSACTION_NUM_OFFSET = 1;
   // Bit array of slots in use.
   private static final short SLOTS_OFFSET = 9;
   // Bit array of slots pending delete.
   private static final short SLOTS_PENDING_DELETE_OFFSET = 25;
   // Object pointers.
   private static final short OBJECT_POINTERS_OFFSET = 41;
   // Objects start here. 295 bytes of overhead.
   private static final short OBJECTS_OFFSET = OBJECT_POINTERS_OFFSET+(2 * NUM_SLOTS);

   // Object buffer info
   private byte[] m_buffer;
   private short  m_total_available;
   private short  m_offset_start;
   private short  m_flags_offset;
   private short  m_transaction_num_offset;
   private short  m_slots_offset;
   private short  m_slots_pending_delete_offset;
   private short  m_objects_pointers_offset;
   private short  m_objects_offset;
   private byte   m_pageType;
   private boolean m_blobObjects;

   private long     m_transactionNum;   // the transaction number for the buffer
   private DataPage m_page;             // The page that contains this buffer
   private long     m_pageNum;          // The page number
   private Logger   m_logger;           // logger to use for writing out notes

   private BitSetUtil m_slots;                 // slots in use
   private BitSetUtil m_slots_pending_delete;  // slots pending delete.


   // Cache of the object offsets
   private short[] m_objectOffsets;
   // List of the sorted object offsets.  There is an entry in this list
   // for every object that exists in the buffer.
   private ArrayList/*<ObjectOffset>*/ m_sortedOffsets;
   // The total amount of space used by the object fragments
   // stored in the object buffer.
   private short m_spaceUsed;

   // this will allow the table data objects to cache additional state info to optimize handling of the buffers
   private transient Object         m_cachedState;

   // declare notes for all the operations possible for the buffer

   // Note to store recent transaction numbers on the object buffer.
   RecentTransactionNote m_transactionNote;

   // Note to delete an object
   DeleteNote m_deleteNote;
   DeleteBlobNote m_deleteBlobNote;
   // Note to allocate the first fragment  of an object.
   CreateNote m_createNote;

   // Note to replace the data in an object.
   ReplaceNote m_replaceNote;

   // Note to replace the next fragment Dbkey of a object.
   NextFragmentNote m_nextFragmentNote;

   /**
    * Initialize the offsets in the object buffer.
    */
   private void calcOffsets()
   {
      // Each preamble field sits at a fixed offset from the start of the object buffer, so one
      // page can hold this buffer at any position.
      m_flags_offset                = (short)( m_offset_start + FLAG_OFFSET);
      m_transaction_num_offset      = (short)( m_offset_start + TRANSACTION_NUM_OFFSET);
      m_slots_offset                = (short)( m_offset_start + SLOTS_OFFSET);
      m_slots_pending_delete_offset = (short)( m_offset_start + SLOTS_PENDING_DELETE_OFFSET);
      m_objects_pointers_offset     = (short)( m_offset_start + OBJECT_POINTERS_OFFSET);
      m_objects_offset              = (short)( m_offset_start + OBJECTS_OFFSET);
   } // private void calcOffsets ()

   /**
    * Store two longs containing the bit flags for the buffer.
    */
   private void storeSlotBits (long lowBits, long highBits)
   {
      // The slot bitmap is two longs (16 bytes), which covers all 127 slots; the high word holds
      // slots 64 to 126.
      BitUtil.putLong(m_buffer, m_slots_offset, lowBits);
      BitUtil.putLong(m_buffer, m_slots_offset + 8, highBits);
   } // private void storeSlotBits (long lowBits, long highBits)

   /**
    * Store two longs containing the bit flags for the buffer.
    */
   private void storeSlotPendingDeleteBits (long lowBits, long highBits)
   {
      BitUtil.putLong(m_buffer, m_slots_pending_delete_offset, lowBits);
      BitUtil.putLong(m_buffer, m_slots_pending_delete_offset + 8, highBits);
   } // private void storeSlotPendingDeleteBits (long lowBits, long highBits)

   /**
    * Store the contents of the in-memory bit array into the buffer.
    */
   private void storeSlotBits ()
   {
      long[] bitArray = m_slots.getBitArray();
      storeSlotBits(bitArray[0], bitArray[1]);
   } // private void storeSlotBits ()

   /**
    * Store the contents of the in-memory pending delete bit array into the buffer.
    */
   private void storeSlotPendingDeleteBits ()
   {
      long[] bitArray = m_slots_pending_delete.getBitArray();
      storeSlotPendingDeleteBits(bitArray[0], bitArray[1]);
   } // private void storeSlotPendingDeleteBits ()

   /**
    * Retrieve two longs containing the bit flags for the buffer.
    */
   void retrieveSlotBits()
   {
      long lowBits = BitUtil.getLong(m_buffer, m_slots_offset);
      long highBits = BitUtil.getLong(m_buffer, m_slots_offset + 8);
      m_slots = new BitSetUtil( new long[]{lowBits, highBits});
   } // void retrieveSlotBits()


   /**
    * Retrieve two longs containing the pending delete bit flags for the buffer.
    */
   void retrieveSlotPendingDeleteBits()
   {
      long lowBits = BitUtil.getLong(m_buffer, m_slots_pending_delete_offset);
      long highBits = BitUtil.getLong(m_buffer, m_slots_pending_delete_offset + 8);
      m_slots_pending_delete = new BitSetUtil( new long[]{lowBits, highBits});
   } // void retrieveSlotPendingDeleteBits()

   /**
    * These are empty slot bits, suitable for passing as the reserved set to getEmptySlot.
    */
   static BitSetUtil createEmptySlots()
   {
      return new BitSetUtil(new long[] {0L,0L});
   }

   private void setNeedsReorg(boolean v)
   {
      if (v)
      {
         m_buffer[m_flags_offset] |= NEEDS_REORG_FLAG;
      }
      else
      {
         // Only the reorg bit is cleared; the other bits of the flags byte are kept.
         m_buffer[m_flags_offset] = (byte)(m_buffer[m_flags_offset]&(~NEEDS_REORG_FLAG));
      }
   } // private void setNeedsReorg(boolean)

   @Override
   boolean canReorg(long committedTransNum)
   {
      // reorganization is allowed only when the buffer's transaction number
      // is below the given transaction number
      return m_transactionNum < committedTransNum;
   }

   @Override
   boolean getNeedsReorg()
   {
      return (m_buffer[m_flags_offset] & NEEDS_REORG_FLAG) != 0;
   } // boolean getNeedsReorg()

   /**
    * Initialize all flags and counters to 0.
    */
   private void initValues()
   {
      // descriptor bits
      m_buffer[m_flags_offset] = 0;

      // transaction no.
      BitUtil.putLong(m_buffer, m_transaction_num_offset, (long)0);

      // slots & free space
      storeSlotBits(0L, 0L);

      // slots pending delete
      storeSlotPendingDeleteBits(0L, 0L);

      // set the object offsets to zero.
      for (int x = 0; x < NUM_SLOTS; x++)
      {
         BitUtil.putShort(m_buffer, m_objects_pointers_offset + (2 * x), (short)0);
      }

   } // private void initValues()

   /**
    * Get rid of objects which are pending delete.
    */
   @Override
   void doReorg()
   throws IOException
   {
      // Visit all used slots back to front in order to reduce object copying
      int numUsedSlots = getNumUsedSlots(true);
      // Pending fragments are removed from the back of the buffer first. Each removal then shifts
      // only fragments that are already compacted, and the earlier indexes in m_sortedOffsets stay
      // valid while later entries are removed.
      for (int x = numUsedSlots - 1; x >= 0; x--)
      {
         // Get the objects. The slots are visited back to front so that
         // deleting moves as little data as possible
         byte slot = ((ObjectOffset) m_sortedOffsets.get(x)).m_slotNum;

         // Delete an object if it is marked as pending delete.
         delete(slot, false, true);
      } // for (int x = numUsedSlots - 1; x >= 0; x--)

      // The flag is cleared only after every pending fragment is removed. The integrity check
      // requires it to be set whenever pending deletes remain.
      setNeedsReorg(false);

   } // void doReorg()

   /**
    * Calculate the amount of space used by the object fragments which are not
    * pending delete. This is expensive so the method should not be called too often.
    */
   private short calculateSpaceUsed()
   {
      // Pending slots are counted in the loop bound so that every sorted entry is visited, but
      // they are left out of the sum.
      int numUsedSlots = getNumUsedSlots(true);
      short spaceUsed = 0;
      for (int x = 0; x < numUsedSlots; x++)
      {
         byte slot = ((ObjectOffset) m_sortedOffsets.get(x)).m_slotNum;
         if ( !m_slots_pending_delete.get(slot) )
         {
            ObjectFragment fragment = getObjectFragment(slot);
            spaceUsed += fragment.getTotalFragmentLength();
         }
      }
      return spaceUsed;
   }

   private String toStringDEBUG(short fragmentSize, short lastSlot, short lastFragLength, short newFragmentStart)
   {
      String str = "ObjectsBuffer state START: "+LINE_SEPARATOR;
      str += "m_pageNum " + m_pageNum + LINE_SEPARATOR;
      str += "new fragmentSize " + fragmentSize + LINE_SEPARATOR;
      str += "getNeedsReorg() " + getNeedsReorg() + LINE_SEPARATOR;
      str += "m_slots_pending_delete.cardinality() " + m_slots_pending_delete.cardinality() + LINE_SEPARATOR;
      str += "numUsedSlots " + getNumUsedSlots(true) + LINE_SEPARATOR;
      str += "m_sortedOffsets.size() " + m_sortedOffsets.size() + LINE_SEPARATOR;
      str += "m_spaceUsed " + m_spaceUsed + LINE_SEPARATOR;
      str += "lastSlot: " + lastSlot + LINE_SEPARATOR;
      str += "lastFragLength: " + lastFragLength + LINE_SEPARATOR;
      str += "newFragmentStart: " + newFragmentStart + LINE_SEPARATOR;
      str += "ObjectsBuffer state END." + LINE_SEPARATOR;
      return str;
   }

   private String getThrowableStackDEBUG(Throwable t)
   {
      ByteArrayOutputStream bst = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter(bst);
      t.printStackTrace(pw);
      pw.close();
      return bst.toString();
   }

   /**
    * Check that the buffer is organized according to the rules.
    */
   private void checkIntegrityDEBUG()
   {
      // These are consistency checks used only while debugging. A failure is raised as an Error,
      // not as an exception.
      if ( !getNeedsReorg() && m_slots_pending_delete. cardinality() > 0 )
      {
         throw new Error("getNeedsReorg() is false but there are pending deletes");
      }
      // Iterate through the sorted slots and count the length of each object
      int numUsedSlots = getNumUsedSlots(true);
      if (numUsedSlots != m_sortedOffsets.size())
      {
         throw new Error("checkIntegrity ");
      }
      short[] objectLengths = new short[numUsedSlots];
      for (int x = 0; x < numUsedSlots; x++)
      {
         byte slot = ((ObjectOffset) m_sortedOffsets.get(x)).m_slotNum;
         if (m_objectOffsets[slot] != ((ObjectOffset) m_sortedOffsets.get(x)).m_offset)
         {
            throw new Error("checkIntegrity ");
         }
         ObjectFragment fragment = new ObjectFragment(m_buffer, ((ObjectOffset) m_sortedOffsets.get(x)).m_offset);
         // Record the length of the object fragment.
         objectLengths[x] = fragment.getTotalFragmentLength();
      } // for (int x = 0; x < numUsedSlots; x++)

      // Iterate through the sorted offsets and verify that each offset is equal
      // to the previous one plus the previous object length.
      for (int x = 0; x < numUsedSlots; x++)
      {
         if (x == 0)
         {
            // The first object begins immediately following the page header
            if (((ObjectOffset) m_sortedOffsets.get(x)).m_offset != m_objects_offset)
            {
               throw new Error("checkIntegrity ");
            }
         }
         else
         {
            short thisOffset = ((ObjectOffset) m_sortedOffsets.get(x)).m_offset;
            short prevOffset = ((ObjectOffset) m_sortedOffsets.get(x - 1)).m_offset;
            short prevLength = objectLengths[x - 1];
            // Each further object begins immediately following the previous one
            if (thisOffset != prevOffset + prevLength)
            {
               throw new Error("checkIntegrity ");
            }
         }
      } // for (int x = 0; x < numUsedSlots; x++)

      checkMemoryIntegrityDEBUG();

   } // private void checkIntegrityDEBUG()


   /**
    * Compare the memory images of the buffer with the current in-memory
    * simulation of the buffer. It is very expensive and should be used to
    * initially debug the code.
    */
   private void checkMemoryIntegrityDEBUG()
   {
      // transaction no.
      long transactionNum = BitUtil.getLong(m_buffer, m_transaction_num_offset);

      // slots
      final long bitArray[] = new long[2];
      bitArray[0] = BitUtil.getLong(m_buffer, m_slots_offset);
      bitArray[1] = BitUtil.getLong(m_buffer, m_slots_offset + 8);

      BitSetUtil slots = new BitSetUtil(bitArray);

      // set the object offsets
      short[] objectOffsets = new short[NUM_SLOTS];
      for (int x = 0; x < objectOffsets.length; x++)
      {
         objectOffsets[x] = BitUtil.getShort(m_buffer, m_objects_pointers_offset + (2 * x));
      }

      ObjectOffset[] sortedOffsetsA = new ObjectOffset[slots.cardinality()];

      // Populate the array with the offsets.
      int x = 0;
      for (int y = 0; y < NUM_SLOTS; y++)
      {
         if (slots.get(y) == true)
         {
            sortedOffsetsA[x++] = new ObjectOffset((byte) y, objectOffsets[y]);
         }
      }

      // Sort the offsets based on their position in the buffer. This
      // establishes the order of their physical storage in the buffer.
      Arrays.sort(sortedOffsetsA);

      // Convert the array to an ArrayList.
      ArrayList sortedOffsets = new ArrayList(sortedOffsetsA.length);
      for (int i = 0; i < sortedOffsetsA.length; i++)
      {
         sortedOffsets.add(sortedOffsetsA[i]);
      }


      if (getNumUsedSlots(true) != slots.cardinality())
      {
         throw new Error("checkIntegrity ");
      }

      if (transactionNum != m_transactionNum)
      {
         throw new Error("checkIntegrity ");
      }

      for (int i = 0; i < NUM_SLOTS; i++)
      {
         if (objectOffsets[i] != m_objectOffsets[i])
         {
            throw new Error("checkIntegrity ");
         }
      }

      if (m_sortedOffsets.size() != sortedOffsets.size())
      {
         throw new Error("checkIntegrity ");
      }

      int numUsedSlots = getNumUsedSlots(true);
      for (int i = 0; i < numUsedSlots; i++)
      {
         if (((ObjectOffset) m_sortedOffsets.get(i)).m_offset != ((ObjectOffset) sortedOffsets.get(i)).m_offset)
         {
            throw new Error("checkIntegrity ");
         }
      } // for (int i = 0; i < numUsedSlots; i++)
   }

   /**
    * Initialize class field memories with the data from the buffer
    * and recalculate the space used.
    */
   private void updateMemory()
   {
      // transaction no.
      m_transactionNum = BitUtil.getLong(m_buffer, m_transaction_num_offset);

      // initalize the slots and pending delete slots.
      retrieveSlotBits();
      retrieveSlotPendingDeleteBits();

      // initialize the object offsets
      m_objectOffsets = new short[NUM_SLOTS];
      // A pointer of zero marks an unused slot, so the cache can be rebuilt straight from the
      // pointer table.
      for (int x = 0; x < m_objectOffsets.length; x++)
      {
         m_objectOffsets[x] = BitUtil.getShort(m_buffer, m_objects_pointers_offset + (2 * x));
      }

      // Now initialize the sorted offsets.
      ObjectOffset[] sortedOffsets = new ObjectOffset[getNumUsedSlots(true)];

      // Populate the array with the offsets.
      int x = 0;
      for (int y = 0; y < NUM_SLOTS; y++)
      {
         // Only slots set in the bitmap are indexed, including slots pending delete, because their
         // bytes still occupy the buffer.
         if (m_slots.get(y) == true)
         {
            sortedOffsets[x++] = new ObjectOffset((byte) y, m_objectOffsets[y]);
         }
      }

      // Sort the offsets based on their position in the buffer. This
      // establishes the order of their physical storage in the buffer.
      Arrays.sort(sortedOffsets);

      // Convert the array to an ArrayList.
      m_sortedOffsets = new ArrayList(sortedOffsets.length);
      for (int i = 0; i < sortedOffsets.length; i++)
      {
         m_sortedOffsets.add(sortedOffsets[i]);
      }

      // Update the in-memory copy of the space used.
      m_spaceUsed = calculateSpaceUsed();
   } // private void updateMemory()

   /**
    * Shift all would-be followers down by given amount, starting right after modifiedSlot.
    */
   private byte shiftFollowers(byte modifiedSlot, short delta)
   {
      byte slotLocation = ObjectOffset.findSlot(m_sortedOffsets, modifiedSlot);
      // A fragment that is last in physical order has nothing after it to move, so only its
      // position in the sorted list is returned.
      if (slotLocation+1 >= m_sortedOffsets.size()) // no followers
      {
         return slotLocation;
      }
      short shiftPoint = ((ObjectOffset) m_sortedOffsets.get(slotLocation+1)).m_offset;
      short shiftTo = (short) (shiftPoint+delta);
      byte lastSlot = ((ObjectOffset) m_sortedOffsets.get(m_sortedOffsets.size() - 1)).m_slotNum;
      short lastFragmentStart = m_objectOffsets[lastSlot];
      ObjectFragment lastFragment = new ObjectFragment( m_buffer, lastFragmentStart );
      short lastFragmentEnd = (short)( lastFragmentStart + lastFragment.getTotalFragmentLength() - 1 );
      short totalShiftLength = (short)( lastFragmentEnd - shiftPoint + 1 );
      // Moves every follower in one copy, from the first follower's start to the last fragment's
      // end. System.arraycopy handles overlapping ranges, so shrinking (negative delta) and
      // growing (positive delta) both work. Example: followers at 300..349 and 350..399 with delta
      // -20 copy 100 bytes from 300 to 280.
      System.arraycopy (m_buffer, shiftPoint, m_buffer, shiftTo, totalShiftLength);

      // Update the in-memory offsets and the offsets in the buffer.
      // start with the slot location which follows the one being modified
      for (int x = slotLocation+1; x < m_sortedOffsets.size(); x++)
      {
         byte slotNum = ((ObjectOffset) m_sortedOffsets.get(x)).m_slotNum;
         short newOffset = (short) (((ObjectOffset) m_sortedOffsets.get(x)).m_offset + delta);
         m_objectOffsets[slotNum] = newOffset;
         ((ObjectOffset) m_sortedOffsets.get(x)).m_offset = newOffset;
         BitUtil.putShort(m_buffer, m_objects_pointers_offset + (2 * slotNum), newOffset);
      }

      return slotLocation;
   }

   /**
    * Clone the object buffer.
    * Debugging only.
    */
   ObjectsBuffer cloneDEBUG()
   {
      byte[] newBuf = new byte[m_buffer.length];
      System.arraycopy(m_buffer, 0, newBuf, 0, m_buffer.length);
      // The clone has no logger, so it can only be used on paths that do not write notes.
      return new ObjectsBuffer(newBuf, m_page, m_offset_start, m_total_available, null, m_pageType, false);
   }

   @Override
   void setPageType(byte pageType)
   {
      m_pageType = pageType;
      // page type 1 holds blob objects
      m_blobObjects = (m_pageType == 1);
   }

   /**
    * Create an object buffer that manages and limits access to a buffer within
    * the page buffer of a data page.
    * @param buffer The entire page buffer.
    * @param page The data page that this buffer resides in.
    * @param offset The offset within the buffer where the object buffer begins.
    * @param length The length of the object buffer.
    * @param logger The logger that is used to write WAL notes.
    * @param pageType The page type of this content buffer
    * @param init If true, the object buffer should be initialized to all zeros.
    */
   ObjectsBuffer (
      byte[] buffer,
      DataPage page,
      short offset,
      short length,
      Logger logger,
      byte pageType,
      boolean init)
   {
      m_buffer          = buffer;
      m_page            = page;
      m_pageNum         = page.getPageNum();
      m_total_available = length;

      m_offset_start   = offset;
      m_logger         = logger;
      m_pageType       = pageType;
      m_blobObjects    = (m_pageType == 1);

      // obtain the notes which we can use for logging certain operations
      m_transactionNote = new RecentTransactionNote();
      m_deleteNote      = new DeleteNote();
      m_deleteBlobNote  = new DeleteBlobNote();
      m_createNote      = new CreateNote();
      m_replaceNote     = new ReplaceNote();
      m_nextFragmentNote = new NextFragmentNote();

      calcOffsets();

      // When init is false, the preamble already in the page is read and trusted as it stands.
      if (init)
      {
         initValues();
      }

      updateMemory();
   } // ObjectsBuffer (...)

   /**
    * Set the transaction number of the buffer and log the change.
    */
   @Override
   void setTransactionNum (long newNum)
      throws IOException
   {
      setTransactionNum (newNum, true);
   }

   /**
    * 
    * @param newNum new transaction num
    * @param doLog do log or not
    */
   @Override
   void setTransactionNum(long newNum,
                          boolean doLog)
      throws IOException
   {
      // Setting the same number again writes no note.
      if ( newNum != m_transactionNum)
      {
         if (doLog)
         {
            // The note records both the old and the new number, so the change can be undone.
            m_transactionNote.initNote(m_pageNum, m_transactionNum, newNum);

            long noteId = m_logger.writeNote(m_transactionNote);

            // Let the page record the note.
            m_page.setNoteID(noteId);
         }
         m_transactionNum = newNum;
         BitUtil.putLong(m_buffer, m_transaction_num_offset, newNum);
      }
   }

   /**
    * Return an object fragment for the indicated object
    * @param slotNum The index of the referenced object.
    * @return fragment or null if not found or flagged as deleted.
    */
   ObjectFragment getObjectFragment ( byte slotNum)
   {
      if (m_slots.get(slotNum) && !m_slots_pending_delete.get(slotNum))
      {
         return new ObjectFragment (m_buffer, m_objectOffsets[slotNum]);
      }
      else
      {
         return null;
      }
   }

   /**
    * Delete an object and insert a DeleteNote.
    *
    * @param slotNum The index of the referenced object
    */
   void delete (byte slotNum)
      throws IOException
   {
      delete(slotNum, true);
   } // void delete (byte slotNum)

   /**
    * Delete an object fragment.
    *
    * @param slotNum The index of the referenced object
    * @param allowLog Whether a delete note is written
    */
   private void delete (byte slotNum, boolean allowLog)
      throws IOException
   {
      delete(slotNum, allowLog, false);
   }

   /**
    * Delete an object fragment. The fragments which follow it in the buffer
    * are shifted over the freed space and the slot is released.
    *
    * @param slotNum The index of the referenced object
    * @param allowLog Whether a delete note is written
    * @param deletePending Whether a fragment pending delete is being removed
    */
   private void delete (byte slotNum, boolean allowLog, boolean deletePending)
      throws IOException
   {
      // During reorg every used slot is visited, so slots that are not pending delete are skipped
      // here and not removed.
      if (deletePending && m_slots_pending_delete.get(slotNum) == false)
      {
         // only fragments pending delete are removed here
         return;
      }

      // A normal delete of a fragment that is already pending delete would subtract its length
      // from m_spaceUsed a second time. calculateSpaceUsed does not count pending fragments.
      if (!deletePending && m_slots_pending_delete.get(slotNum))
      {
         throw new Error("Has pending delete flag");
      }

      if (deletePending)
      {
         m_slots_pending_delete.set(slotNum, false);
         storeSlotPendingDeleteBits();
      }

      // Get the old object fragment data.
      ObjectFragment fragment = new ObjectFragment( m_buffer, m_objectOffsets[slotNum]);

      // The note holds the deleted data so that the delete can be undone.
      if (allowLog)
      {
         // The note holds the data after the header plus the header fields needed to rebuild the
         // fragment. Class type and object length apply only to lead fragments, and the next
         // fragment dbkey applies only to fragments that are not last; otherwise 0 is logged.
         m_deleteNote.initNote(Dbkey.createDbkey(m_pageNum, slotNum), m_pageType,
                               m_buffer,
                               m_objectOffsets[slotNum] + (fragment.getFragmentHeaderLength()), // begins after the header
                               fragment.getFragmentLength(),
                               fragment.isLeadFragment(), fragment.isLastFragment(),
                               ((fragment.isLeadFragment() == true) ? fragment.getClassType() : 0),
                               ((fragment.isLeadFragment() == true) ? fragment.getObjectLength() : 0),
                               ((fragment.isLastFragment() == false) ? fragment.getNextFragmentDbkey() : 0)
                               );
         long noteId = m_logger.writeNote(m_deleteNote);
         m_page.setNoteID(noteId);
      } // if (allowLog)

      // Get the number of bytes deleted
      short numBytesDeleted = fragment.getTotalFragmentLength();

      // Shift the following data (headers included) so that there are no holes
      byte slotLocation = shiftFollowers(slotNum, (short)-numBytesDeleted);

      // Remove the fragment form the book keeping structures.
      // first of all unflag the slot
      m_slots.set(slotNum, false);
      storeSlotBits();

      // then remove the fragment offsets.
      BitUtil.putShort(m_buffer, m_objects_pointers_offset + (2 * slotNum), (short)0);

      // remove from the in-memory cache
      m_objectOffsets[slotNum] = 0;
      m_sortedOffsets.remove(slotLocation);

      // Release the space used by the fragment; space of fragments pending
      // delete is not counted as used.
      if(!deletePending)
      {
         m_spaceUsed -= numBytesDeleted;
      }

   } // private void delete (byte slotNum, boolean allowLog, boolean deletePending)

   /**
    * Retrieve the number of used slots, optionally excluding the slots which
    * have a pending delete flag.
    */
   private int getNumUsedSlots(boolean includePendingDelete)
   {
      int res = m_slots.cardinality();
      if(!includePendingDelete)
      {
         res -= m_slots_pending_delete.cardinality();
      }
      return res;
   }


   /**
    * Return true if at least one more slot is available.
    */
   boolean hasFreeSlots()
   {
      // Pending-delete slots are not counted here even though allocate cannot reuse them until a
      // reorg.
      return getNumUsedSlots(false) < NUM_SLOTS;
   } // boolean hasFreeSlots()

   /**
    * Returns true if there are valid objects left in the buffer.
    */
   boolean hasUsedSlots()
   {
      return getNumUsedSlots(false) > 0;
   }


   /**
    * Return the approximate free space available counting the expenses of the
    * object header.
    */
   short getFreeSpace()
   {
      // Free space is the buffer length less the 295-byte preamble, less the space used, less a
      // further 23 bytes for the header of a new fragment. Example: length 4096 with 1000 used
      // gives 4096-295-1000-23 = 2778. The result is cast to short, so it can be negative when the
      // buffer is nearly full.
      return (short)(m_total_available - OBJECTS_OFFSET - m_spaceUsed - ObjectFragment.MAX_HEADER);
   }

   /**
    * Return the approximate free space available counting the expenses of the
    * object header, taking into account reserved slots.
    * @param reservedSlots
    */
   short getFreeSpace(BitSetUtil reservedSlots)
   {
      if(reservedSlots!=null)
         return (short)(getFreeSpace() - (reservedSlots.cardinality() * ObjectFragment.MAX_HEADER));
      else
         return getFreeSpace();
   }

   /**
    * Checks if the buffer has room for a new stand alone fragment
    * @param totalFragmentLength
    */
   private boolean hasRoom(short totalFragmentLength)
   {
      // Unlike getFreeSpace, no header allowance is subtracted here, because totalFragmentLength
      // already includes the header. replace passes a delta that can be negative; a shrink always
      // passes.
      return m_total_available - OBJECTS_OFFSET - m_spaceUsed - totalFragmentLength >= 0;
   }

   
   /**
    * Return an empty slot ("referenced object")
    * @param reservedSlots slots to consider "reserved", for example when
    * needing to pick more than one in a loop that does interference-based tests
    * before selecting the final slot(s) that will contain legitimate data
    * (because there was enough space on the page for the complete operation)
    */
   byte getEmptySlot(BitSetUtil reservedSlots)
   {
      if( getFreeSpace(reservedSlots) <= 0 )
      {
         return -1;
      }

      // The slot set is cloned so that or-ing in the reserved slots leaves m_slots unchanged.
      BitSetUtil usedOrReserved = ( BitSetUtil)m_slots.clone(); 
      usedOrReserved.or( reservedSlots);
      // -1 means no slot. This happens when all 127 slots are used or reserved, or when free space
      // is not positive.
      if( usedOrReserved.cardinality() == NUM_SLOTS)
      {
         return -1;
      }

      // get the next clear bit.
      return (byte)usedOrReserved.nextClearBit( 0);
   } // byte getEmptySlot()

   /**
    * Allocates a new slot for an object that might be too large for a sinble
    * buffer allocation.  The buffer might be split into multiple associated
    * fragments is this occurs.
    * @param fragmentSize
    * @param classType
    * @param leadFragment
    * @param last
    * @param useThisSlot
    * @param slotToUse
    * @param totalObjectLength
    * @return The last allocated slot.
    */
   byte allocate (short fragmentSize
                , int classType
                , boolean leadFragment
                , boolean last
                , boolean useThisSlot
                , byte slotToUse
                , int totalObjectLength
   )
      throws IOException
   {
      return allocate(fragmentSize, classType, leadFragment, last, useThisSlot, slotToUse, true, false, totalObjectLength);
   }

   /**
    * Allocates a new slot for an object that might be too large for a single
    * buffer allocation.  The buffer might be split into multiple associated
    * fragments is this occurs.
    * @param fragmentSize
    * @param classType
    * @param leadFragment
    * @param last
    * @param useThisSlot
    * @param slotToUse
    */
   private byte allocate (
      short fragmentSize,
      int classType,
      boolean leadFragment,
      boolean last,
      boolean useThisSlot,
      byte slotToUse,
      boolean allowLog,
      boolean redo,
      int totalObjectLength
      )
      throws IOException
   {
      // for debugging
      String stateDEBUG = null;
      try
      {
         // Allocation appends after the last physical fragment, so it is refused while pending
         // fragments still occupy the buffer. During a non-logged undo it is treated as redundant.
         if (getNeedsReorg())
         {
            // An undo without logging treats this as a redundant operation.
            if (allowLog || redo)
            {
               throw new Error("Cannot allocate a fragment in a page that needs reorganization");
            }
            else
            {
               throw new UndoRedoRedundancy();         
            }

         }
         // Allocate enough space for the object fragment.
         short totalFragmentLength = (short)( ObjectFragment.calcHeaderLength(leadFragment, last) + fragmentSize );
   
         // This check runs only on non-logged undo and redo paths. A logged allocation relies on
         // the caller having checked free space first.
         if (!allowLog && !hasRoom(totalFragmentLength))
         {
            // this guy is redundant as there is no space here for the fragment which it wants to create
            throw new UndoRedoRedundancy();
         }
         byte allocatedSlot = 0;
   
         // Determine where the new fragment should be positioned. It will
         // be positioned immediately following the previous fragment.
         short newFragmentStart = 0;
         
         byte lastSlot = -1;
         // An empty buffer has no last fragment, so the new fragment starts at m_objects_offset.
         if (!m_sortedOffsets.isEmpty())
         {
            lastSlot = ((ObjectOffset) m_sortedOffsets.get(m_sortedOffsets.size() - 1)).m_slotNum;
         }
         // Will eitehr point to the start of the objects section if the fragment is the first,
         // or to the end of the last fragment if other fragments are present
         newFragmentStart = m_objects_offset;
         if (lastSlot != -1)
         {
            short lastFragmentStart = m_objectOffsets[lastSlot];
            
            ObjectFragment lastFragment = new ObjectFragment( m_buffer, lastFragmentStart );
         
            newFragmentStart = (short)( lastFragmentStart + lastFragment.getTotalFragmentLength() );
         }
   
         if (useThisSlot)
         {
            allocatedSlot = slotToUse;
         }
         else
         {
            // When no slot is given, the lowest unused slot is taken. Slots pending delete are
            // still set in m_slots, so they are not reused.
            allocatedSlot = (byte)m_slots.nextClearBit(0);
         }
   
         // The create note is written before the buffer is changed, and the page records the
         // note's id.
         if (allowLog)
         {
            // initialize the create note with the information and write it out
            m_createNote.initNote(
               Dbkey.createDbkey(m_pageNum,allocatedSlot),
               fragmentSize,
               classType,
               leadFragment,
               last,
               totalObjectLength);
               
            long noteId = m_logger.writeNote(m_createNote);
            m_page.setNoteID(noteId);
         }
   
            // flag the slot
         m_slots.set(allocatedSlot);
         storeSlotBits();
   
         // Store the new offset in the in memory store
         m_sortedOffsets.add(new ObjectOffset(allocatedSlot, newFragmentStart));
         m_objectOffsets[allocatedSlot] = newFragmentStart;
         // Update the offset in the buffer.
         BitUtil.putShort(m_buffer, m_objects_pointers_offset + (2 * allocatedSlot), newFragmentStart);
   
         // Allocate the space.
         m_spaceUsed += totalFragmentLength;
   
         // Create the header for the new object.
         ObjectFragment.createHeader(m_buffer, newFragmentStart, totalFragmentLength, classType, leadFragment, last, totalObjectLength);
   
         return allocatedSlot;
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         // debugging
         throw e;
      }

   } // private byte allocate (...)

   
   /**
    * Replace an object.
    * @param slotNum Reference to the indicated object
    * @param newDataBuffer New value for the object
    * @param offset Starting offset of the new data in newDataBuffer
    * @param length Length of the new data
    * @param doLogging 0 for no logging, 1 for logging with no undo data, 2 for full logging
    */
   void replace (byte slotNum, byte[] newDataBuffer, int offset, short length,
                 byte doLogging // 0 for no logging and no checking, 1 for logging with no undo data, 2 otherwise
                 )
      throws IOException
   {
      ObjectFragment refObject = new ObjectFragment( m_buffer, m_objectOffsets[slotNum]);

      refObject.setInitialized();

      if (doLogging != NO_LOGGING)
      {
         // The new data is always logged. The old data goes into the note only for full logging
         // (2); with 1, null is passed, so the change cannot be undone.
         short newDataLengthInNote = length;

         m_replaceNote.initNote(Dbkey.createDbkey(m_pageNum,slotNum),
                                refObject.isLeadFragment(), refObject.isLastFragment(),
                                ((refObject.isLeadFragment() == true) ? refObject.getClassType() : 0),
                                ((refObject.isLeadFragment() == true) ? refObject.getObjectLength() : 0),
                                (doLogging == FULL_LOGGING) ? m_buffer : null,
                                m_objectOffsets[slotNum] + (refObject.getFragmentHeaderLength()), refObject.getFragmentLength(),
                                newDataBuffer, offset, newDataLengthInNote
            );

         long noteID = m_logger.writeNote(m_replaceNote);
         m_page.setNoteID(noteID);
      } // if (doLogging != 0)

      // Determine if the new object will change the amount of space used on the
      // buffer. If so, shift the data over.
      short oldLength = refObject.getFragmentLength();
      short delta = (short)(length - oldLength);

      // Only the non-logged redo and undo paths check room. A growth that does not fit is treated
      // as redundant and changes nothing.
      if (doLogging == NO_LOGGING && !hasRoom(delta))
      {
         throw new UndoRedoRedundancy();
      }

      // Set the new length in the object's own internal header.
      // Actual disk IO for the header will occur when the updated
      // buffer is flushed.
      short newTotalLength = (short)(refObject.getFragmentHeaderLength() + length);
      // The header length is set before the followers are shifted. The new data is copied only
      // after the shift has made room, so growing data does not overwrite the next fragment.
      refObject.setTotalFragmentLength( newTotalLength );

      // Adjust the offsets of the following objects and move the data.
      m_spaceUsed += delta;

      if (delta != 0)
      {
         shiftFollowers(slotNum, delta);
      }

      // Copy the new data into the fragment.
      refObject.updateData( newDataBuffer, offset);

   } // void replace (byte slotNum, byte[] newDataBuffer, int offset, short length, byte doLogging)

   /**
    * Update the array block data in an in place update.
    * @param slotNum Reference to the indicated object
    * @param data Object data.
    * @param offset Starting offset in the data for the data transfer.
    */
   void updateData (byte slotNum, byte[] data, int offset)
      throws IOException
   {
      // The fragment length does not change, so no shift and no space accounting are needed. The
      // note carries no undo data. A slot that is unused or pending delete makes getObjectFragment
      // return null.
      ObjectFragment refObject = getObjectFragment(slotNum);
      refObject.setInitialized();

      // Log the operation with no undo data in the note.
      short newDataLengthInNote = refObject.getFragmentLength();
      m_replaceNote.initNote(Dbkey.createDbkey(m_pageNum,slotNum),
                             refObject.isLeadFragment(), refObject.isLastFragment(),
                             ((refObject.isLeadFragment() == true) ? refObject.getClassType() : 0),
                             ((refObject.isLeadFragment() == true) ? refObject.getObjectLength() : 0),
                             null,
                             0, (short)0, data, offset, newDataLengthInNote );

      // The note is written before the data is copied into the buffer.
      long noteID = m_logger.writeNote(m_replaceNote);      
      refObject.updateData( data, offset);
      m_page.setNoteID(noteID);
   
   } // void updateData (byte slotNum, byte[] data, int offset)

   /**
    * Set the dbkey of the next fragment.
    * @param slotNum Reference to the indicated object fragment.
    * @param nextFragmentDbkey The dbkey of the next object fragment.
    * @param doLogging
    */
   void setNextFragmentDbkey (byte slotNum, long nextFragmentDbkey, boolean doLogging)
      throws IOException
   {
      // Prepare framework notes for logging
      if (doLogging)
      {
         m_nextFragmentNote.initNote(Dbkey.createDbkey(m_pageNum,slotNum), nextFragmentDbkey );
         long noteID = m_logger.writeNote(m_nextFragmentNote);
         m_page.setNoteID(noteID);
      }

      // Get a reference to the current object fragment.
      if (m_slots.get(slotNum))
      {
         ObjectFragment fragment = getObjectFragment(slotNum);
         if (fragment != null && !fragment.isLastFragment())
         {
            // Update the link to the next fragment in the header.
            fragment.setNextFragmentDbkey(nextFragmentDbkey);
         }
      }
      else
      {
         if (doLogging)
         {
            // The fragment must have been deleted.
            throw new Error("Could not find slot "+slotNum);
         }
      }

   } // void setNextFragmentDbkey (byte slotNum, long nextFragmentDbkey, boolean doLogging)

   /**
    * Return an array of the slots used in the buffer.
    * @param leadsOnly If true, only slots of lead fragments are returned.
    */
   byte[] getUsedSlots(boolean leadsOnly)
   {
      // The array is sized for all live slots. When only leads are wanted, it is trimmed
      // afterwards to the number actually found.
      byte[] usedSlots = new byte[getNumUsedSlots(false)];
      int usedSlotsIndex = 0;
      for (int x = 0; x < NUM_SLOTS; x++)
      {
         if (m_slots.get(x) && !m_slots_pending_delete.get(x) )
         {
            boolean shouldBeIncluded = false;
            if (!leadsOnly)
            {
               shouldBeIncluded = true;
            }
            else 
            {
               ObjectFragment fragment = new ObjectFragment(m_buffer, m_objectOffsets[x]);
               if(fragment.isLeadFragment())
               {
                  shouldBeIncluded = true;
               }
            }
            if(shouldBeIncluded)
            {
               usedSlots[usedSlotsIndex++] = (byte)x;
            }
         } // if (m_slots.get(x) && !m_slots_pending_delete.get(x))
      } // for (int x = 0; x < NUM_SLOTS; x++)

      if (!leadsOnly)
      {
         return usedSlots;
      }
      byte[] leadUsedSlots = new byte[usedSlotsIndex];
      for(int i=0;i<leadUsedSlots.length;i++)
      {
         leadUsedSlots[i]=usedSlots[i];
      }
      return leadUsedSlots;
   } // byte[] getUsedSlots(boolean leadsOnly)

    
   // undo and redo of the content buffer notes

   @Override
   public void undo(IContentBufferNote note)
      throws IOException
   {
      byte slotNum = ((IObjectsBufferNote) note).getSlotNum();
      if (note instanceof CreateNote)
      {
        // Each note type is reversed by the matching helper. The helpers check the slot state
        // first, so undoing an operation that never reached the buffer does nothing.
        undoCreate(slotNum);
      }
      else if (note instanceof DeleteBlobNote)
      {
         undoDeleteBlob(slotNum);
      }
      else if (note instanceof ReplaceNote)
      {
         undoReplace(slotNum, ((ReplaceNote) note).m_noUndoData,
         										((ReplaceNote) note).m_oldValue,
         										((ReplaceNote) note).m_oldOffset,
         										((ReplaceNote) note).m_oldLength);
      }
      else if (note instanceof DeleteNote)
      {
        undoDelete(slotNum, ((DeleteNote) note).m_oldValue, ((DeleteNote) note).m_offset,
        						((DeleteNote) note).m_length, ((DeleteNote) note).m_lead,
        						((DeleteNote) note).m_last, ((DeleteNote) note).m_classType,
        						((DeleteNote) note).m_totalObjectLength, ((DeleteNote) note).m_nextFragmentDbkey);
      }
      else if (note instanceof NextFragmentNote)
      {
         // nothing to undo
      }
      else
      {
         throw new Error("Unknown note");
      }

   }

   @Override
   public void redo (IContentBufferNote note) throws IOException
   {
      try
      {
         byte slotNum = ((IObjectsBufferNote) note).getSlotNum();
   
         if (note instanceof CreateNote)
         {
            // allocate only if the slot is not in use yet
            if (!m_slots.get(slotNum))
            {
               allocate( ((CreateNote) note).m_fragmentSize, ((CreateNote) note).m_classType,
                  ((CreateNote) note).m_lead, ((CreateNote) note).m_last,
                  true, slotNum, false, true, ((CreateNote) note).m_totalObjectLength);
            }
         }
         else if (note instanceof DeleteBlobNote)
         {
            // Redo of a blob delete marks the fragment pending delete, without logging.
            if (m_slots.get(slotNum) && !m_slots_pending_delete.get(slotNum))
            {
               m_spaceUsed -= getObjectFragment(slotNum).getTotalFragmentLength();
               m_slots_pending_delete.set(slotNum, true);
               storeSlotPendingDeleteBits();
               setNeedsReorg(true);
            }
         }
         else if (note instanceof ReplaceNote)
         {
            // replace only if the slot is still in use
            if (m_slots.get(slotNum))
            {
               replace(slotNum, ((ReplaceNote) note).m_newValue,
                  ((ReplaceNote) note).m_newOffset, ((ReplaceNote) note).m_newLength, (byte)0);
            }
         }
         else if (note instanceof DeleteNote)
         {
            if (m_slots.get(slotNum))
            {
               delete(slotNum, false, false);
            }
         }
         else if (note instanceof NextFragmentNote)
         {
            // the fragment might be gone at the time of the recovery,
            // so this does not fail when the slot is missing
            setNextFragmentDbkey(slotNum, ((NextFragmentNote) note).m_nextFragmentDbk, false);
         }
         else
         {
            throw new Error("Unknown note");
         }
      }
      catch (UndoRedoRedundancy f)
      {
         return;
      }
   }

   
   Object getCachedState ()
   {
      return m_cachedState;
   }

   void setCachedState (Object state)
   {
      m_cachedState = state;
   }

   // recreate the deleted fragment under the same slot
   private void undoDelete(byte slotNum, byte[] oldValue, int offset, short length,
   		boolean	lead, boolean last, int classType, long totalObjectLength, long nextFragmentDbkey)
         		throws IOException
   {
      // An occupied slot means the delete never reached the buffer or has already been undone.
      if( m_slots.get(slotNum))
      {
         return;
      }
      try
      {
         // allocate this guy under the same slot
         allocate( length, classType, lead, last, true, slotNum, false, false, (int)totalObjectLength);

         // restore the old contents
         replace(slotNum, oldValue, offset, length, (byte)0);

         if (!last)
         {
            // restore the link to the next fragment
            setNextFragmentDbkey(slotNum, nextFragmentDbkey, false);
         }
      }
      // a redundant operation is skipped
      catch (UndoRedoRedundancy u)
      {
      }
   }

   private void undoReplace(byte slotNum, boolean noData, byte[] oldValue, int offset, short length)
         		throws IOException
   {
      if (noData)
      {
         // no undo data was logged
         return;
      }

      // the slot must still be in use
      if( !m_slots.get(slotNum))
      {
         return;
      }
      try
      {
         // replace the data with what was there before it all started
         replace(slotNum, oldValue, offset, length, (byte)0);
      }
      // a redundant operation is skipped
      catch (UndoRedoRedundancy u)
      {
         return;
      }
   }

   private void undoCreate(byte slotNum)
         throws IOException
   {
      // Deleting while fragments are pending would fail the pending check in delete and disturb
      // the reorg. In that case the created fragment is marked pending delete for reorg to remove.
      if (m_slots.get(slotNum) && !getNeedsReorg())
     {
         // the buffer does not need a reorg, go ahead and delete the object
         delete(slotNum, false, false);
      }
      else if (m_slots.get(slotNum) && !m_slots_pending_delete.get(slotNum))
      {
         m_spaceUsed -= getObjectFragment(slotNum).getTotalFragmentLength();
         m_slots_pending_delete.set(slotNum, true);
         storeSlotPendingDeleteBits();
      }
   }

   private void undoDeleteBlob(byte slotNum) throws IOException
   {
      // Clears the pending flag and adds the fragment's length back to m_spaceUsed. The
      // needs-reorg flag is cleared once no pending slots remain.
      if (m_slots.get(slotNum) && m_slots_pending_delete.get(slotNum))
      {
         // undelete the fragment
         m_slots_pending_delete.set(slotNum, false);
         storeSlotPendingDeleteBits();
         // Add the space occupied by the fragment back
         m_spaceUsed += getObjectFragment(slotNum).getTotalFragmentLength();
         // Check if we are, as a result, out of pending delete fragments
         if(m_slots_pending_delete.cardinality() == 0)
         {
            setNeedsReorg(false);
         }
      }
   }

   /**
    * A class for indexing into the objects.
    * The objects list should be sorted by offset.
    */
   private static class ObjectOffset implements Comparable
   {
      // private fields

      // The slot pointing to the object fragment.
      byte m_slotNum;
      // The offset of the object fragment in the array buffer.
      short m_offset;

      // -----------------------------------------------------------------------
      // constructors

      /**
       * Creates a new instance.
       * @param slotNum
       * @param offset
       */
      ObjectOffset(byte slotNum, short offset)
      {
         m_slotNum = slotNum;
         m_offset = offset;
      } // ObjectOffset(byte, short)

      // -----------------------------------------------------------------------
      // public static methods

      /**
       * Find the slot location for the indicated slot.
       * @param offsetsList The list of <CODE> ObjectOffset </CODE> to be searched.
       * @param slot The slot number to be searched for.
       * @return The location of the indicated slot in the list.
       */
      static byte findSlot(ArrayList offsetsList, byte slot)
      {
         // This is a linear search of up to 127 entries. The index is returned as a byte, which is
         // enough because there are at most 127 slots.
         for (int x = 0; x < offsetsList.size(); x++)
         {
            if (((ObjectOffset) offsetsList.get(x)).m_slotNum == slot)
            {
               return (byte)x;
            }
         }
         // An Error here means the in-memory lists no longer match the slot bits.
         throw new Error("Slot not found.");
      } // static byte findSlot(ArrayList offsetsList, byte slot)

      // -----------------------------------------------------------------------
      // implementing the Comparable interface

      /**
       * Compares this object with the specified object for order.  Returns a
       * negative integer, zero, or a positive integer as this object is less
       * than, equal to, or greater than the specified object.
       *
       * @param o The object that gets compared against this instance
       */
      @Override
      public int compareTo(Object o)
      {
         // Only offsets are compared. Live fragments never share an offset, so sorting gives the
         // physical storage order.
         if (m_offset < ((ObjectOffset) o).m_offset)
         {
            return -1;
         }
         else if (m_offset > ((ObjectOffset) o).m_offset)
         {
            return 1;
         }
         else
         {
            return 0;
         }
      } // int compareTo(Object o)
   } // private static class ObjectOffset implements Comparable
 
} // final class ObjectsBuffer extends AbstractContentBuffer
