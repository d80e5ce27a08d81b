package com.bradetec.mf.framework.util;

import com.bradetec.mf.common.IComponentContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class isolates the file access/IO and log rollover functions for supporting
 * rolling file logging.
 */

public class LogFile
{

// Constants within a LogFile scope
    /**
	 * The maximum size of the log file tail
	 */
	private static final int MAX_TAIL_LENGTH = 200*1024;  // bytes
	
	private static final long DEFAULT_ROLLOVER_SIZE = 1024 * 1024; // 1Mb default

	private static final long MIN_ROLLOVER_SIZE = 1024 * 512; // 512Kb minimum
	/**
	 * 1024*1024*1024 still fits in an int. The 2L widens the product to long, giving 2147483648,
	 * which would overflow an int.
	 */
	private static final long MAX_ROLLOVER_SIZE = 1024 * 1024 * 1024 * 2L; // 2Gb absolute maximum
	
	/**
	 * Setting this property removes the minimum and maximum checks in setRolloverThreshold.
	 */
	private static final boolean QA_BEHAVIOR = (System.getProperty("bradetec.mf.qa.abort") != null);
	
// Attributes within a LogFile scope
	/**
	 * The current full path of the log file
	 */
	private String  m_path;
	/**
	 * The physical file backing this object
	 */
	private File m_file;
	
	/**
	 * The RandomAccessFile I/O object used to access the backing file
	 */
	private RandomAccessFile m_rwFile;
	/**
	 * Flag indicating if this LogFile has been opened in "read-only" mode.
	 * If this is true, then the log file cannot be written to.
	 */
	private boolean m_isReadOnly = true;
	
	/**
	 * Flag for keeping track of the last access to the file. If the last access
	 * was a read, the next write must first seek back to the end of the file;
	 * otherwise writes can be performed immediately.
	 */
	private boolean m_lastAccessWasRead = false;
	
	/**
	 * The component context used for logging.
	 */
	private IComponentContext m_context;

	/**	
	 * Threshold informing the file when a roll-over should happen.	
	 */
	private long m_rolloverSize = DEFAULT_ROLLOVER_SIZE;

	/**
	 * Ring buffer that caches the tail of the log file.
	 */
	private Buffer m_tail;

	private final SimpleDateFormat m_dateFormatter = new SimpleDateFormat("yyyy-MM-dd");	
	private final SimpleDateFormat m_rolloverDateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd.HH-mm");


// Constructors for a LogFile
	LogFile(String path,boolean isReadOnly,IComponentContext context) throws IOException
	{
		m_path = path;
		m_isReadOnly = isReadOnly;
		m_context = context;
		this.init();
	}

	/**	
	 * Open the backing file and, when writable, cache its tail.
	 */	

	private void init() throws IOException{
		//get the full path of the log file, if you have BAD name it will
		//throw an exception here.
		m_file = new File(m_path);
		// Stores the canonical path so getLogPath and the archive names use the resolved absolute
		// form.
		m_path = m_file.getCanonicalPath();
   		m_rwFile = new RandomAccessFile(m_path, m_isReadOnly? "r":"rw");
		//cache the tail of the log file into a ring 
		if(!m_isReadOnly){ //Lets not bother with tails when read only
			m_tail = new Buffer();
			// Reading with -1 seeds the ring with the last MAX_TAIL_LENGTH bytes already on disk,
			// or the whole file if it is smaller.
			byte[] bytes = this.read(-1,MAX_TAIL_LENGTH);
			m_tail.appendBytes(bytes);
		}
	}
	/**	
	 * Close the log file.
	 * 
	 * @throws IOException
	 */	
	synchronized void close() throws IOException
	{
		m_rwFile.close();
		// Clearing m_rwFile makes write, read and rollover no-ops after close.
		m_tail = null;
		m_rwFile = null;
	}

	
	/**	
	 * Clear the log file of all content
	 * 
	 * @throws IOException
	 */	
	public void clearLogFile() throws IOException{
		m_rwFile.setLength(0); //clear out the file;
	}
	
	/**	
	 * Save a copy of this log file to a new file. The log file is closed
	 * during the copy and reopened afterwards.
	 * 
	 * @throws IOException
	 */	
	public void saveLogFile(String path) throws IOException{
		// The file is closed while copying and reopened by init, which also rebuilds the tail from
		// disk.
		this.close();
		FileInputStream in = null;
		FileOutputStream out = null;
		try{
			File newFile = new File(path);
			String canonicalPath = newFile.getCanonicalPath();
			newFile = new File(canonicalPath);
			byte[] buf = new byte[1024];
			in = new FileInputStream(m_file);
			out = new FileOutputStream(newFile);
			while(true){
				int bytesRead = in.read(buf);
				if(bytesRead == -1){break;}
				out.write(buf,0,bytesRead);
			}
		}finally{
			try{
				if(in != null){in.close();}
				if(out != null){out.close();}
			}finally{
				this.init();
			}
		}
	}

	/**	
	 * Get the full File path of the log file
	 * 
	 */	
	String getLogPath(){
		return m_path;
	}
	
	/**
	 * Write the supplied log event to the log file.
	 * 
	 * <p>
	 * If the log file has been closed, this method does nothing. If the write is
	 * interrupted, it is retried once and the interruption is then rethrown.
	 * </p>
	 * 
	 * @param logEvent the log event string to be appended to the file.
	 * 
	 * @throws IOException if the log file is read-only, or if a failure occurs
	 * during invocation of the underlying write operation.
	 */
	synchronized void write(String logEvent) throws IOException
	{
		// A closed log silently drops events instead of failing.
		if(m_rwFile == null){
			return;
		}
		if(m_isReadOnly){
			throw new IOException("Log file is read-only: "+m_path);
		}
		InterruptedIOException ex = null;
		
		try{
			// After a read, the shared file pointer is somewhere inside the file, so writing
			// without seeking to length() would overwrite existing log data.
			if (m_lastAccessWasRead)
				{
					//see above       					
					long writeOffset = length();
					m_rwFile.seek(writeOffset);
				}
	
			m_rwFile.write(logEvent.getBytes());
		}catch(InterruptedIOException iioe){
			ex = iioe; //hold on to the exception for later	
			
			//see above       					
			if (m_lastAccessWasRead)
			{
				long writeOffset = length();
				m_rwFile.seek(writeOffset);
			}
			m_rwFile.write(logEvent.getBytes()); // try one more time
		}
		
		// The tail gets the event even when the first attempt was interrupted, because the retry
		// above has written it.
		if(m_tail!=null){
			//lets keep maintain a ring buffer worth of the TAIL of the last log file entries
			//so that we don't have to always read of disk
			m_tail.appendBytes(logEvent.getBytes());
		}
		//and THROW or regurgitate the exception if there is one
		if(ex!=null){
			// The retry succeeded, but the interruption is still reported to the caller.
			throw ex; //IOException
		}
		
		m_lastAccessWasRead=false;
		
	}


	/**
	 * Get a byte array representing part of the content of the log file.
	 * 
	 * <p>
	 * If the log file has been closed, this method returns the empty byte array.
	 * </p>
	 * 
	 * @param fromPosn position in the file from where the read operation should start,
	 * or -1 to read the last readLength bytes
	 * @param readLength  the total length of data to return
	 * @return the actual log data requested
	 * 
	 * @throws IOException if a failure occurs during invocation of the underlying
	 * read operation.
	 */
	synchronized byte[] read(long fromPosn, long readLength) throws IOException
	{
		if(m_rwFile == null){
			return new byte[0];
		}
		// Marks the file pointer as moved, so the next write must seek back to the end first.
		m_lastAccessWasRead=true;
		
		//Make sure we do sanity checking on the size of the region 
		//requested by the caller. Clip the read region to the EOF if the caller
		//get REALLY greedy or dumb. 
 		long fileLength = this.length();
		
		// -1 means "the last readLength bytes". With a 300K file and readLength 200K, the read
		// starts at 100K.
		if(fromPosn == -1){
			fromPosn = fileLength - readLength;
		}
		// Files shorter than readLength start at 0 instead of a negative offset.
		if(fromPosn < 0){
			fromPosn = 0;
		}	
		// Clip to EOF so the array below never extends past the file. A 50K file therefore yields
		// at most 50K bytes.
		if(fromPosn+readLength>fileLength){
			readLength = fileLength - fromPosn;
		}
		if(m_tail!=null){
			//this is a performance optimization....
			//if caller wants the ENTIRE TAIL then return
			//the tail rather than going out to disk IO
			if(readLength==MAX_TAIL_LENGTH && (fromPosn== -1 || fromPosn>fileLength-MAX_TAIL_LENGTH)){
				return m_tail.getBytes();
			}//otherwise go to disk
		}
		
		m_rwFile.seek(fromPosn);
		byte[] bytes = new byte[(int)readLength];

   		m_rwFile.read(bytes);

		
		return bytes;
	}

	/**
	 * Roll over  the log file to an archive file once it has reached the rollover threshold.
	 * <p>
	 * With a daily rollover interval the archived file name is the log path suffixed with
	 * the previous day's date (yyyy-MM-dd), or today's date if that name already exists.
	 * Otherwise the archived file name is suffixed with the current date and time
	 * (yyyy-MM-dd.HH-mm).
	 * </p>
	 *<p>
	 *If a name collision still arises then the archive name is further suffixed with
	 *an incrementing integer.
	 *</p>
	 * 
	 * @return a File pointing to the newly created archive file, or null if no rollover occurred
	 * 
	 * @throws IOException
	 */

	synchronized File rollover() throws IOException
	{if(m_rwFile == null){
		return null;
	}
	
		// Files below the threshold are left untouched and the method returns null.
		if(length()>=m_rolloverSize)
		{
			File logFile = new File(m_path);

			// The configured unit selects which interval value counts as daily: 24 when counting
			// hours, 1440 when counting minutes.
			boolean useHours = RollingFileLogger.CALCULATE_NEXT_ROLLOVER_TIME_IN==1;
			boolean minutesBased = RollingFileLogger.LOG_ROLLOVER_CHECK_INTERVAL==1440;
			boolean hoursBased = RollingFileLogger.LOG_ROLLOVER_CHECK_INTERVAL==24;
			boolean coarseGranularity = useHours? hoursBased:minutesBased;
			File file;
			if(coarseGranularity){
				//daily archive naming scheme:
				//component.log --> component.log.2005-03-01
				Date date = new Date(System.currentTimeMillis() - (24L*60L*60L*1000L));//sub 1 day
				file = new File(m_path +'.'+m_dateFormatter.format(date));
				if(file.exists()){
					//if yesterday's archive already exists then use today's date
					date = new Date(System.currentTimeMillis());//no sub
					file = new File(m_path +'.'+m_dateFormatter.format(date));
				}
			}else{
				//date and time archive naming scheme:
				//component.log --> component.log.2005-03-01.13-45
				Date date = new Date(System.currentTimeMillis());//no sub
				file = new File(m_path +'.'+m_rolloverDateTimeFormatter.format(date));
			}
			if(file.exists()){
				//if we end up with collisions append an incrementing integer to the end
				int count = 0;
				File newFile;
				// The numeric suffix starts at 1 and grows until an unused name is found, such as
				// component.log.2005-03-01.2.
				do{
					newFile = new File(file.getPath()+'.'+(++count));
				}while(newFile.exists());
			
				file = newFile;
			}

			if(m_context!=null)
			{
				m_context.logMessage("Log file rollover initiated...",3);
			}


			// The handle is closed before the rename, and a new file is then opened at the
			// original path.
			m_rwFile.close();
			boolean renamed = logFile.renameTo(file);
			
			//Re-establish the RandomAccessFile to be a fresh one for writing
			m_rwFile = new RandomAccessFile(logFile.getPath(), "rw");
			if(!renamed){
				m_rwFile.seek(m_rwFile.length());
				throw new IOException("Log file rollover could not archive to: " + file.getPath());
			}
		
			if(m_context!=null)
			{
				m_context.logMessage("...rollover complete, archived log: " + file.getPath(),3);
			}
		
			return file;
		}
		return null;
	}
 
	// Current length of the log file, falling back to the File length on error
	synchronized long length()
	{
	    try
		{
			// If the open handle fails, the size is taken from the file on disk instead.
			return m_rwFile.length();
		}
		catch (IOException exc)
		{
			return m_file.length();
		}
	}

	/**	
	 * Change the Log File rollover threshold size.
	 * <br>&nbsp;&nbsp;&nbsp;&nbsp;minimum accepted value  ---> 512Kb
	 * <br>&nbsp;&nbsp;&nbsp;&nbsp;maximum accepted value  --> 2Gb
	 * @param threshold size in <b>BYTES</b>
	 * 
	 */	
	void setRolloverThreshold(long threshold)
	{
		// if you really mean to get low provide this flag
		if(!QA_BEHAVIOR)
		{
	 		if(threshold < MIN_ROLLOVER_SIZE){
				throw new IllegalArgumentException("Rollover threshold cannot be less than 0.5Mb");
			}
	 		if(threshold > MAX_ROLLOVER_SIZE){
				throw new IllegalArgumentException("Rollover threshold cannot be greater than 1.0Gb");
			}
		}

		m_rolloverSize=threshold;
	}

	final private class Buffer
	{
		private byte[] tailBytes = new byte[MAX_TAIL_LENGTH];
		private int tailLength = 0;
		private int tailEnd = 0;
		
	
		private void appendBytes(byte[] appendBytes){
	
			int addStart1 = 0;
			int addEnd1 = 0;
			int addStart2 = 0;
			int addEnd2 = 0;
			
			
			// A chunk longer than the whole buffer keeps only its last MAX_TAIL_LENGTH bytes:
			// addStart1 skips the oldest input bytes, and addEnd1 fills from tailEnd to the array
			// end.
			if(appendBytes.length>MAX_TAIL_LENGTH){
				addStart1 = appendBytes.length - tailBytes.length;
				addEnd1 = MAX_TAIL_LENGTH - tailEnd;
				//we have to discard the earliest portion of the 
				//input array
			}else{
				int available = MAX_TAIL_LENGTH - tailEnd;
				addEnd1 = appendBytes.length<=available? appendBytes.length:available;//left over buff space
			}
			// Whatever did not fit before the array end wraps to index 0. For example, with
			// tailEnd 190K and 20K appended, addEnd1 is 10K and addEnd2 is 10K, copied from input
			// offset 10K.
			if(appendBytes.length-addEnd1>0){
				addStart2 = addStart1 + addEnd1;
				addEnd2 = appendBytes.length-addStart1-addEnd1;
			}
			
			if(addEnd1>0){
				System.arraycopy(appendBytes,addStart1,tailBytes,tailEnd,addEnd1);
				tailEnd += addEnd1;
				// Wrap the write position so the next append starts at index 0.
				if(tailEnd>=MAX_TAIL_LENGTH){
					tailEnd = 0;
				}
			}
			if(addEnd2>0){
				System.arraycopy(appendBytes,addStart2,tailBytes,0,addEnd2);
				tailEnd = addEnd2;
			}
			// tailLength counts valid bytes and is capped at capacity once the ring has been
			// overwritten.
			tailLength+=appendBytes.length;
			if(tailLength>MAX_TAIL_LENGTH){
				tailLength=MAX_TAIL_LENGTH;
			}
		}
	
		private byte[] getBytes(){
			byte[] bytes = new byte[tailLength];
			// When the ring is full, the oldest byte sits at tailEnd. With tailEnd 50K, 150K bytes
			// are copied from 50K onward and then 50K bytes from index 0.
			int readStart1 = tailLength<MAX_TAIL_LENGTH? 0:tailEnd;
			//if buffer is FULL then read from the oldest byte at tailEnd
			int readEnd1 = tailLength==MAX_TAIL_LENGTH? tailLength-tailEnd:tailEnd;
			System.arraycopy(tailBytes,readStart1,bytes,0,readEnd1);
			// A second copy is needed only when the ring is full and wrapped. A partly filled ring
			// always starts at 0.
			if(readStart1>0){
				System.arraycopy(tailBytes,0,bytes,readEnd1,tailLength-readEnd1);
			}
			return bytes;
		}
	}
}
