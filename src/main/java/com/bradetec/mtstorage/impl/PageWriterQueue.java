/*
 * Passes pages from producer threads to a writer thread through a bounded FIFO queue guarded by
 * this object's monitor. getFirstPageForWriting returns the head without removing it, and
 * acknowledgePageWritten then removes that head, so the writer must call them in that order. Each
 * queued page gets an increasing ID, which lets waitForAllPagesToBeWritten wait for everything
 * queued before it was called. terminate wakes all waiters and makes the blocking calls give up.
 */
package com.bradetec.mtstorage.impl;

import java.util.ArrayList;
import java.util.HashMap;

// A bounded queue of pages waiting to be written. Queued pages are also indexed by
// page key so that a page still waiting to be written can be looked up; the index
// entry is only removed if it still refers to the page that was just written.
final class PageWriterQueue
{
   private HashMap m_pageIndex;
   ArrayList m_queue;
   long m_nextQueueID;
   /**
    * Starts at -1. With nothing ever queued, the next ID is 0 and the tail is -1, so
    * waitForAllPagesToBeWritten returns true at once.
    */
   long m_lastOueueIDWritten;
   private boolean m_stop;
   private int m_sizeLimit;
   
   PageWriterQueue(int sizeLimit)
   {
      m_pageIndex = new HashMap();
      m_stop = false;
      m_sizeLimit = sizeLimit;
      m_queue = new ArrayList();
      m_lastOueueIDWritten = -1;
      m_nextQueueID = 0;
   }
   
   synchronized void queue(Page page)
   {
      do
      {
         boolean interrupted = false;
         
         try
         {
            while (m_queue.size() == m_sizeLimit)
            {
               // If the queue is stopped while full, the page is not queued and the call just
               // returns.
               if (m_stop)
                  return;
               this.wait();
            }
         }
         catch (InterruptedException e)
         {
            interrupted = true;
         }
         
         // An interrupt is swallowed and the whole wait is retried. Only a normal exit from the
         // inner loop ends this loop.
         if (!interrupted)
            break;
      }
      while(true);
      
      QueuePage newQueuePage = new QueuePage(page, m_nextQueueID++);
      m_queue.add(newQueuePage);
      // A later page with the same key replaces the earlier index entry, so lookup gives the
      // newest queued copy.
      m_pageIndex.put(page.getPageKey(), page);
      this.notifyAll();
   }
   
   synchronized Page getFirstPageForWriting()
   {
      // Once stopped, this returns null even if pages are still queued.
      if (m_stop)
         return null;
         
      do
      {
         boolean interrupted = false;
         
         try
         {
            while (m_queue.isEmpty())
            {
               if (m_stop)
                  return null;
               this.wait();
            }
         }
         catch (InterruptedException e)
         {
            interrupted = true;
         }
         
         if (!interrupted)
            break;
      }
      while(true);
      
      QueuePage queuePage = (QueuePage)m_queue.get(0);
      return queuePage.m_page;
   }
   
   synchronized void acknowledgePageWritten()
   {
      QueuePage queuePage = (QueuePage)m_queue.remove(0);
      Page page = queuePage.m_page;
      
      m_lastOueueIDWritten = queuePage.m_queueID;
      Page indexedPage = (Page)m_pageIndex.get(page.getPageKey());
      if (indexedPage == page)
         m_pageIndex.remove(page.getPageKey());
      this.notifyAll();
   }
   
   synchronized boolean waitForAllPagesToBeWritten()
   {
      // Snapshot of the newest ID handed out so far; pages queued after this call are not waited
      // for. Example: IDs 0 to 4 are queued and 2 is the last one written, so the call waits until
      // ID 4 is acknowledged. It returns false if terminate is called first.
      long tailID = m_nextQueueID - 1;
         
      do
      {
         boolean interrupted = false;
         
         try
         {
            while (tailID > m_lastOueueIDWritten)
            {
               if (m_stop)
                  return false;
               this.wait();
            }
         }
         catch (InterruptedException e)
         {
            interrupted = true;
         }
         
         if (!interrupted)
            break;
      }
      while(true);
      
      return true;
   }
   
   synchronized void terminate()
   {
      m_stop = true;
      this.notifyAll();
   }
   
   synchronized Page lookup(Long pageNum)
   {
      return (Page)m_pageIndex.get(pageNum);
   }
   
   final class QueuePage
   {
      Page m_page;
      long m_queueID;
      
      QueuePage(Page page, long queueID)
      {
         m_page = page;
         m_queueID = queueID;
      }
   }
}
