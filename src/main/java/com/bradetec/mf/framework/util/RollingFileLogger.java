package com.bradetec.mf.framework.util;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IMessageLogger;
import com.bradetec.mx.util.Sorter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handles logging to file, including log file rollover.
 */
public class RollingFileLogger implements IMessageLogger {
    // Constants  -------------------------------------------------------------

    private static final boolean DEBUG = false;

    // Fields  ----------------------------------------------------------------

    /**
     * The component context that this logger should use to send log
     * notifications and schedule periodic tasks for checking (and performing)
     * log rollover.
     */
    private IComponentContext m_context = null;

    /** The path of the directory which holds the log and archive files. */
    private String m_logDirectoryPath = null;

    /** The base filename of the log and archive files. */
    private String m_baseLogFileName = null;

    /** The base log file. */
    private LogFile m_currentLogFile = null;

    /**
     * The threshold (in bytes) used by the logger to decide whether to send a
     * notification or not.
     */
    private long m_sizeThreshold = 0;

    /**
     * The size (in bytes) that, when reached, will cause the logger to send a
     * notification. This is generally set from the <code>m_sizeThreshold</code>
     * after a notification is sent so that repeated notifications are not sent
     * when the log is over the logger's threshold. After a notification is sent,
     * this value is multiplied by a predefined factor.
     */
    private long m_currentSizeThreshold = 0;

    /**
     * The last recorded length of the log file. This is refreshed by invoking
     * <code>length()</code> every <code>PHYSICAL_CHECK_FREQUENCY</code>
     * calls to <code>checkSizeThreshold()</code>, and otherwise incremented
     * by the length of each written message.
     */
    private long m_lastRecordedLength = 0;

    /**
     * A count incremented each time we notionally check the size of the log
     * file. If this exceeds <code>PHYSICAL_CHECK_FREQUENCY</code>, then we
     * actualy "physically" read the log file size by invoking
     * <code>length()</code> and reset this count to zero.
     */
    private int m_physicalCheckCount = 10;

    /** Frequency of physical length checks. */
    private static final int PHYSICAL_CHECK_FREQUENCY = 10;

    /** Frequency of rollover checks, in hours, in the range 1 to 24 (default of 24, to be once a day). */
    static final int LOG_ROLLOVER_CHECK_INTERVAL_HOURS;

    /**
     * The unit of LOG_ROLLOVER_CHECK_INTERVAL: 1 when the system property
     * bradetec.mf.logRolloverCheckIntervalHours sets the interval in hours, otherwise 0 and the
     * interval is the AGENT's log file rollover time interval, in minutes (1440, once a day, by
     * default).
     */
    static final int CALCULATE_NEXT_ROLLOVER_TIME_IN;

    /** The interval of the rollover checks, in the unit above. */
    static int LOG_ROLLOVER_CHECK_INTERVAL;

    /** Task used to perform periodic log rollover. */
    private RolloverTask m_rolloverTask = null;

    /**
     * We store and check the last logging exception, only reporting it
     * if it differs to the one previously encountered.  Only checked and
     * modified during calls to <code>logMessage()</code> and <code>write()</code>.
     */
    private IOException m_lastIOException = null;

    /**
     * Monitor used to mediate simultaneous access by reader and writers.
     */
    private final Object m_lock = new Object();

    // Private Constants  -----------------------------------------------------

    /**
     * The maximum amount of data that can be read from the log files by a single
     * invocation of <code>read</code>.
     */
    private static final long MAX_READ_LENGTH = 0x100000;  // 1M

    /** The default amount of data than can be read from the log files. */
    private static final long DEFAULT_READ_LENGTH = 0x32000; // 200k

    /** The default characters that will terminate a single line of text */
    private static final String LINE_SEPARATOR;

    // Constants for rollover task notifications
    private static final String LOGFAILURE_NOTIFICATION_TYPE = "Failure";
    private static final String LOGTHRESHOLD_NOTIFICATION_TYPE = "Threshold";

    // Cached whether we are in QA mode or not
    private static final boolean QA_MODE = System.getProperty("bradetec.mf.qa.abort") != null;

    // Static Initialization  -------------------------------------------------

    static {
        // initialize how often the rollover check should run
        int rolloverCheckIntervalHours = Integer.getInteger("bradetec.mf.logRolloverCheckIntervalHours", 24).intValue();
        // Values outside 1 to 24 fall back to 24. For example, 0, -3 or 30 all give one check a
        // day.
        rolloverCheckIntervalHours = rolloverCheckIntervalHours > 0 && rolloverCheckIntervalHours <= 24
                ? rolloverCheckIntervalHours
                : 24;
        LOG_ROLLOVER_CHECK_INTERVAL_HOURS = rolloverCheckIntervalHours;
        CALCULATE_NEXT_ROLLOVER_TIME_IN = System.getProperty("bradetec.mf.logRolloverCheckIntervalHours") != null ? 1 : 0;
        LOG_ROLLOVER_CHECK_INTERVAL = CALCULATE_NEXT_ROLLOVER_TIME_IN == 1 ? LOG_ROLLOVER_CHECK_INTERVAL_HOURS : 1440;

        LINE_SEPARATOR = System.getProperty("line.separator");
    }

    // Constructors  ----------------------------------------------------------

    /**
     * Accepts the path for the directory which will hold the log and, optionally,
     * the archive (back up) files, as well as the prefix used in the
     * construction of the log filename.
     */
    public RollingFileLogger(String logDirectoryPath, String logFileNamePrefix) throws IOException {
        this(null, logDirectoryPath, logFileNamePrefix);
    }

    /**
     * Accepts the path for the directory which will hold the log and, optionally,
     * the archive (back up) files, as well as the prefix used in the
     * construction of the log filename.
     */
    public RollingFileLogger(IComponentContext context, String logDirectoryPath, String logFileNamePrefix) throws IOException {

        // if a plain file exists where the log directory should be,
        // move it aside so the directory can be created
        File logFile = new File(logDirectoryPath);
        // A plain file at the directory path would make resetLogDirectory throw. It is renamed to
        // "<path>.old" first. A failed rename is only printed, and construction continues.
        if (logFile.exists() && logFile.isFile()) {
            System.out.println("Renaming existing container log file \"" + logFile.getPath() + "\" to " + "\""
                    + new File(logDirectoryPath + ".old\""));
            File renamedLogFile = new File(logDirectoryPath + ".old");
            logFile.renameTo(renamedLogFile);
            if (logFile.exists()) {
                System.out.println("Failed to rename existing container log file");
            }
        }

        // log file base filename is the prefix with .log at end
        m_baseLogFileName = logFileNamePrefix + ".log";

        // store context, if we have one
        m_context = context;

        // create/reset the log directory
        resetLogDirectory(logDirectoryPath);

        // if we have a context, create and schedule the rollover check task
        if (m_context != null) {
            // Rollover checks and notifications need a context. A standalone logger never rolls
            // over by schedule.
            m_rolloverTask = new RolloverTask();
            m_rolloverTask.schedule();
        }
    }

    /**
     * As above, with the rollover time interval in minutes (used unless the interval is set in
     * hours by system property).
     */
    public RollingFileLogger(IComponentContext context, String logDirectoryPath, String logFileNamePrefix,
                             int rolloverTimeInterval) throws IOException {
        this(context, logDirectoryPath, logFileNamePrefix);
        set_LogRolloverTimeInterval(new Integer(rolloverTimeInterval));
    }

    // Lifecycle and Maintenance  ---------------------------------------------

    /**
     * Sets the rollover time interval, in minutes (1 to 1440), and reschedules the rollover task.
     * Ignored while the interval is set in hours by system property.
     */
    public void set_LogRolloverTimeInterval(Integer minutes) {
        if (CALCULATE_NEXT_ROLLOVER_TIME_IN == 1 || minutes == null) {
            return;
        }
        int interval = minutes.intValue();
        LOG_ROLLOVER_CHECK_INTERVAL = interval > 0 && interval <= 1440 ? interval : 1440;
        if (m_rolloverTask != null) {
            m_context.cancelTask(m_rolloverTask);
            m_rolloverTask.schedule();
        }
    }

    /**
     * Cancels the rollover task, if any, and closes the log file.
     */
    public void close() throws IOException {
        // Every public entry point takes System.out first and then m_lock, always in that order.
        // Keep that order in any new method, because taking the two monitors in the opposite order
        // could deadlock against these callers.
        synchronized (System.out) {
            synchronized (m_lock) {
                // if we have context, cancel the rollover task
                if (m_rolloverTask != null) {
                    // The task is cancelled before the file is closed, so a scheduled run cannot
                    // roll over a closed file.
                    m_context.cancelTask(m_rolloverTask);
                }

                // close the log file now
                m_currentLogFile.close();
                // A null current file turns later log, read and accessor calls into no-ops.
                m_currentLogFile = null;
            }
        }
    }

    /**
     * Deletes all archive log files and clears the current log file.
     */
    public void clearLogFile() throws IOException {
        synchronized (System.out) {
            synchronized (m_lock) {
                // check we have a log file
                if (m_currentLogFile == null) {
                    return;
                }

                // get the set of archive log files
                File[] archiveLogFiles = getArchivedLogFiles(true);

                // and remove them all
                int i;
                for (i = 0; i < archiveLogFiles.length; i++) {
                    archiveLogFiles[i].delete();
                }

                // clear the log file
                m_currentLogFile.clearLogFile();

                // reset the physical check count to max
                m_physicalCheckCount = PHYSICAL_CHECK_FREQUENCY;
            }
        }
    }

    // Accessors  -------------------------------------------------------------

    /**
     * Saves the current log file to the given path.
     */
    public void saveLogFile(String path) throws IOException {
        synchronized (System.out) {
            synchronized (m_lock) {
                // check we have a log file
                if (m_currentLogFile == null) {
                    return;
                }

                // save the log file
                m_currentLogFile.saveLogFile(path);
            }
        }
    }

    // Log Methods  -----------------------------------------------------------

    /**
     * Called by the container to send a log text message to the logger. A
     * write failure is reported once until a subsequent write succeeds.
     *
     * @param logMessage  The message to write to the log file.
     */
    @Override
    public void logMessage(String logMessage) {
        // The separator is appended before taking the locks. The threshold estimate therefore
        // includes its length.
        logMessage = logMessage + LINE_SEPARATOR; // append the end-of-line separator
        synchronized (System.out) {
            synchronized (m_lock) {
                // check we have a log file
                if (m_currentLogFile == null) {
                    return;
                }
                // write the message, and update size threshold state
                try {
                    m_currentLogFile.write(logMessage);
                    checkSizeThreshold(logMessage.length());
                    // Clearing the stored exception after a successful write lets the same failure
                    // be reported again if it recurs later.
                    m_lastIOException = null;
                } catch (InterruptedIOException e) {
                    // interrupted writes are ignored
                } catch (IOException e) {
                    handleIOExceptionOnWrite(e);
                }
            }
        }
    }

    /**
     * Writes the specified byte to the log. The byte to be written is the
     * eight low-order bits of the argument <code>b</code>. The 24 high-order
     * bits of <code>b</code> are ignored.
     *
     * @param      b   the <code>byte</code>.
     */
    public void write(int b) throws InterruptedIOException {
        synchronized (System.out) {
            synchronized (m_lock) {
                // check we have a log file
                if (m_currentLogFile == null) {
                    return;
                }
                // write the message
                try {
                    // The single byte is turned into a String using the platform default charset
                    // before it is written.
                    m_currentLogFile.write(new String(new byte[]{(byte) b}));
                } catch (InterruptedIOException e) {
                    // The byte-array write methods pass interrupts on to the caller, while
                    // logMessage swallows them.
                    throw e;
                } catch (IOException e) {
                    handleIOExceptionOnWrite(e);
                }
            }
        }
    }

    /**
     * Writes <code>length</code> bytes from the specified byte array starting at
     * <code>offset</code> to the log. Element <code>bytes[offset]</code> is the
     * first byte written and <code>bytes[offset+length-1]</code> is the last
     * byte written by this operation.
     *
     * @exception  InterruptedIOException If the write was interrupted.
     */
    public void write(byte[] bytes, int offset, int length) throws InterruptedIOException {
        synchronized (System.out) {
            synchronized (m_lock) {
                // check we have a log file
                if (m_currentLogFile == null) {
                    return;
                }

                // write the message
                try {
                    m_currentLogFile.write(new String(bytes, offset, length));
                    checkSizeThreshold(length);
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (IOException e) {
                    handleIOExceptionOnWrite(e);
                }
            }
        }
    }

    /**
     * Returns the total length of the archive log files and the current log file.
     */
    public long length() {
        synchronized (System.out) {
            synchronized (m_lock) {
                // check we have a log file
                if (m_currentLogFile == null) {
                    return 0;
                }

                // get the set of log files
                File[] archiveLogFiles = getArchivedLogFiles(false);

                // calculate current log length
                long totalLength = 0;
                int i;
                for (i = 0; i < archiveLogFiles.length; i++) {
                    totalLength = totalLength + archiveLogFiles[i].length();
                }

                // tally up current log file length
                totalLength = totalLength + m_currentLogFile.length();

                // return total
                return totalLength;
            }
        }
    }

    /**
     * Resets the archive/log directory to the specified path. Note that the existing
     * optional log file archive is most likely to be unreachable after this operation.
     *
     * @param logDirectoryPath      The new file-system directory path for the
     *                              directory that will hold the archive
     *                              (if rotation is enabled) and log files.
     * @exception IOException If the path is not a directory or cannot be created.
     */
    public void resetLogDirectory(String logDirectoryPath) throws IOException {

        synchronized (System.out) {
            synchronized (m_lock) {
                File logDirectory = new File(logDirectoryPath);
                // check validity of directory:
                //  must exist and be a directory or be able to create a directory
                if (logDirectory.exists() && !logDirectory.isDirectory()) {
                    throw new IOException("Log path is not a directory: " + logDirectoryPath);
                }

                if (!logDirectory.exists() && !logDirectory.mkdirs()) {
                    throw new IOException("Unable to create log directory: " + logDirectoryPath);
                }

                // create-init the new log file
                File newLogFilePath = new File(logDirectory, m_baseLogFileName);
                // The new file is opened before the old one is touched. If opening fails, the
                // logger keeps writing to the existing file.
                LogFile newLogFile = new LogFile(newLogFilePath.getPath(), false, m_context);

                // update the containing directory path
                m_logDirectoryPath = logDirectoryPath;

                // then close current log file, if we have one
                // replace any at old log path with new log file
                if (m_currentLogFile != null) {
                    // The first notice is logged while the old file is still active, and the
                    // second is logged after the switch.
                    if (m_context != null) {
                        m_context.logMessage("Logging path changed to \"" + newLogFile.getLogPath() + '"', 3);
                    }

                    m_currentLogFile.close();
                    LogFile oldLogFile = m_currentLogFile;
                    m_currentLogFile = newLogFile;

                    if (m_context != null) {
                        m_context.logMessage("Logging path changed from \"" + oldLogFile.getLogPath() + '"', 3);
                    }
                } else {
                    m_currentLogFile = newLogFile;
                }
            }
        }
    }

    /**
     * Sets the rollover threshold on the current log file.
     */
    public void setRolloverThreshold(long rolloverThreshold) {
        synchronized (System.out) {
            synchronized (m_lock) {
                // check we have a log file
                if (m_currentLogFile == null) {
                    return;
                }

                // set the rollover threshold on the log file
                m_currentLogFile.setRolloverThreshold(rolloverThreshold);
            }
        }
    }

    /**
     * Returns the size threshold used for notifications.
     */
    public long getSizeThreshold() {
        synchronized (System.out) {
            synchronized (m_lock) {
                return (m_sizeThreshold);
            }
        }
    }

    /**
     * Sets the size threshold used for notifications.
     */
    public void setSizeThreshold(long sizeThreshold) {
        synchronized (System.out) {
            synchronized (m_lock) {
                // store threshold, and reset actual current threshold
                //  (used to record when notification sent)
                m_sizeThreshold = sizeThreshold;
                // The trigger point is reset to the new threshold, so any raise left over from
                // earlier notifications is dropped.
                m_currentSizeThreshold = sizeThreshold;

                // and generate notification if we have context and crossed threshold
                if (m_context != null && length() > sizeThreshold) {
                    sendLogThresholdNotification(m_sizeThreshold, length());
                }
            }
        }
    }

    /**
     * Determines of the size of the log file has exceeded its configured threshold.
     * Assumes that the caller has synchronized on System.out and m_lock.
     */
    private void checkSizeThreshold(int messageLength) {
        // only run threshold processing if not in standalone mode
        if (m_context == null) {
            // Threshold tracking only runs when there is a context to notify.
            return;
        }

        // check if we are into a new physical check cycle, and
        //  update the actual size as necessary
        if (++m_physicalCheckCount > PHYSICAL_CHECK_FREQUENCY) {
            // The count starts at PHYSICAL_CHECK_FREQUENCY, so the first write after construction
            // or clearLogFile reads the real length. After that, a physical read happens on every
            // 11th call, and the calls in between add the message length to the estimate.
            m_lastRecordedLength = length();
            m_physicalCheckCount = 0;
        } else {
            // The estimate counts characters passed in, not bytes on disk. It is only corrected at
            // the next physical read.
            m_lastRecordedLength += messageLength;
        }

        // check if we need to fire notification
        if (m_lastRecordedLength > m_currentSizeThreshold) {
            // minor increase in threshold for future notification
            m_currentSizeThreshold = (long) (m_currentSizeThreshold * 1.1);

            // if highly badly exceeded, such as by large write or batching
            //  of writes across physical checks, only add 10% from actual
            if (m_lastRecordedLength > m_currentSizeThreshold) {
                // If the recorded length overshoots even the raised trigger, the trigger is set
                // from the length itself. For example, a length of 2000 moves the trigger to 2200.
                m_currentSizeThreshold = (long) (m_lastRecordedLength * 1.1);
            }

            // and send notification
            m_context.logMessage("Container log size threshold exceeded, threshold=" + m_sizeThreshold + ", actual="
                    + m_lastRecordedLength, 2);
            sendLogThresholdNotification(m_sizeThreshold, m_lastRecordedLength);
        } else if (m_lastRecordedLength < m_sizeThreshold) {
            // if the actual falls below the threshold (due to rollover processing
            //  or log clearing (purge)), then set the current threshold back to
            //  the actual threshold, so that is can be detected again
            m_currentSizeThreshold = m_sizeThreshold;
        }
    }

    /**
     * Handles IOException on write to log file.
     */
    private void handleIOExceptionOnWrite(IOException e) {
        // See if we have reported this exception before
        if (m_lastIOException != null && m_lastIOException.getMessage().equals(e.getMessage())) {
            // already reported, discard it
            return;
        }

        // store reported exception
        m_lastIOException = e;

        // if no context, print to std error
        if (m_context == null) {
            // Without a context, failures go only to the standard streams and no notification is
            // sent.
            System.err.println("Failed to write to log file: " + m_currentLogFile.getLogPath() + ", trace follows...");
            e.printStackTrace();
        } else {
            // notify if first time exception encountered
            m_context.logMessage("Failed to write to log file: " + m_currentLogFile.getLogPath() + ", trace follows...",
                    e, 1);
            // The size reported includes the archive files as well as the current file.
            sendLogFailureNotification(length());
        }
    }

    // Read Methods  ----------------------------------------------------------

    /**
     * Reads the specified number of bytes from position <code>fromPosn</code> in logging
     * file (which may span over several log files). A <code>fromPosn</code> of -1 means
     * read the last <code>readLength</code> bytes.  Whenever possible, the returned
     * byte array should be the specified <code>readLength</code> or less bytes in
     * length.
     *
     * @param fromPosn      The starting offset from which to read.
     * @param readLength    The maximum length of data to read.
     * @return A byte array containing the log data between the <code>fromPosn</code> and
     *          the end, up to the the maximum requested length of data.
     * @exception <code>IOException</code>  If an error occurs.
     * @exception <code>IllegalArgumentException</code> If the maximum length is
     *                      larger than <code>MAX_READ_LENGTH</code>.
     */
    public byte[] read(long fromPosn, long readLength) throws IOException {
        synchronized (System.out) {
            synchronized (m_lock) {
                // if the logging to file is disabled, return string that states it
                if (m_currentLogFile == null) {
                    // When no file is open, the caller gets a readable placeholder instead of an
                    // empty array.
                    return "<log to file disabled>".getBytes();
                }

                // check that the requested length is less than the specified maximum
                if (readLength > MAX_READ_LENGTH) {
                    // With MAX_READ_LENGTH of 0x100000, the message reads "Cannot read more than
                    // 1.0Mb".
                    throw new IllegalArgumentException("Cannot read more than "
                            + (MAX_READ_LENGTH / (double) 0x100000) + "Mb");
                }
                // set to default if none or unlimited requested
                if (readLength == -1) {
                    // A value of -1 passes the maximum check above and is replaced by the 200k
                    // default here.
                    readLength = DEFAULT_READ_LENGTH;
                }

                // save remainder to be read
                long remainderToBeRead = readLength;

                // initialize bytes and data read
                byte[] bytesRead = null;

                // get current length
                long currentLength = length();

                // backpedal on requests from beyond end of the file, returning empty array
                if (fromPosn > currentLength) {
                    // A start position beyond the combined length of all files yields an empty
                    // array. A start equal to the length falls through and reads nothing.
                    return new byte[0];
                }

                // when reading from the end, read from the current active log file first
                if (fromPosn == -1) {
                    // For a tail read, the active file is read first. If it alone satisfies the
                    // request, the archives are never opened.
                    bytesRead = m_currentLogFile.read(fromPosn, readLength);
                    remainderToBeRead -= bytesRead.length;

                    if (remainderToBeRead == 0) {
                        return bytesRead;
                    }
                }

                // create the list of byte blocks read from all log files
                ArrayList bytesReadList = new ArrayList();
                long totalBytesRead = 0;
                if (bytesRead != null && bytesRead.length > 0) {
                    bytesReadList.add(bytesRead);
                    totalBytesRead += bytesRead.length;
                }

                // get the set of archived log files
                File[] archiveLogFiles = getArchivedLogFiles(true);

                // logic for request from specific position
                if (fromPosn != -1) {
                    // calculate remaining data to skip
                    long remainderToBeSkipped = fromPosn;

                    // loop over all the archive log files
                    int i;
                    // Whole archives are skipped until the start position falls inside one. For
                    // example, with archives of 100 and 200 bytes and fromPosn 250, the first is
                    // skipped and the second is read from offset 150.
                    for (i = 0; i < archiveLogFiles.length; i++) {
                        // calculate length of current archive log file
                        long archiveLogFileLength = archiveLogFiles[i].length();

                        // if we need to skip the entire file, go to the next
                        if (remainderToBeSkipped >= archiveLogFileLength) {
                            remainderToBeSkipped -= archiveLogFileLength;
                        } else {
                            // file is the first from which we are not going to
                            //  skip everything, so we need to read some of it,
                            //  starting at the just computed skipped position

                            // calculate area to read so as to not exceed requested
                            //  length or the length of the file
                            long archiveFromPosn = remainderToBeSkipped;

                            // default read length is everything to end of file
                            long archiveReadLength = archiveLogFileLength - remainderToBeSkipped;

                            // if that is longer then the remaining data to be read,
                            //  trim the required read length appropriately (and this
                            //  will be the last file to read from)
                            if (archiveLogFileLength - remainderToBeSkipped > remainderToBeRead) {
                                archiveReadLength = remainderToBeRead;
                            }

                            // reset remaining to skip to zero
                            remainderToBeSkipped = 0;

                            // open and read from current archive file
                            LogFile archiveLogFile = new LogFile(archiveLogFiles[i].getPath(), true, m_context);
                            byte[] archiveBytes = archiveLogFile.read(archiveFromPosn, archiveReadLength);
                            archiveLogFile.close();

                            // add to byte array list and update total bytes read
                            if (archiveBytes.length > 0) {
                                bytesReadList.add(archiveBytes);
                                totalBytesRead += archiveBytes.length;
                                remainderToBeRead -= archiveBytes.length;
                            }

                            // finish logic if nothing more to be read
                            if (remainderToBeRead == 0) {
                                break;
                            }
                        }
                    }

                    // if remaining bytes to be read, read from current log file
                    if (remainderToBeRead > 0) {
                        // read from remainder of the current log file
                        byte[] currentLogBytes = m_currentLogFile.read(remainderToBeSkipped, remainderToBeRead);
                        bytesReadList.add(currentLogBytes);
                        totalBytesRead += currentLogBytes.length;
                    }
                }
                // else read from end of all log files
                else {
                    // loop over the archive files in reverse order
                    int i;
                    // Archives are walked from the last sorted entry back to the first. Each block
                    // is prepended at index 0, so the assembled result keeps the sorted file
                    // order.
                    for (i = archiveLogFiles.length - 1; i >= 0; i--) {
                        // initialize area to read
                        long archiveLogFileLength = archiveLogFiles[i].length();

                        // calculate start posn/len to read from current archive
                        long archiveFromPosn = 0;
                        long archiveReadLength = remainderToBeRead;

                        // if archive is shorter than whole of requested remainder,
                        //  read everything from archive
                        if (archiveLogFileLength < remainderToBeRead) {
                            archiveReadLength = archiveLogFileLength;
                        } else {
                            // read only upto the required remainder length, so
                            //  calculate starting offset within archive
                            archiveFromPosn = archiveLogFileLength - remainderToBeRead;
                        }

                        // read from the archive log file
                        LogFile archiveLogFile = new LogFile(archiveLogFiles[i].getPath(), true, m_context);
                        byte[] archiveBytes = archiveLogFile.read(archiveFromPosn, archiveReadLength);
                        archiveLogFile.close();

                        // add to array list, and update remainder to be read
                        if (archiveBytes.length > 0) {
                            bytesReadList.add(0, archiveBytes);
                            totalBytesRead += archiveBytes.length;
                            remainderToBeRead -= archiveBytes.length;
                        }
                    }
                }

                // build the target bytes read array
                bytesRead = new byte[(int) totalBytesRead];

                // run through list of bytes read correctly building the overall bytes
                int offset = 0;
                for (int i = 0; i < bytesReadList.size(); i++) {
                    byte[] bytes = (byte[]) bytesReadList.get(i);
                    System.arraycopy(bytes, 0, bytesRead, offset, bytes.length);
                    offset += bytes.length;
                }

                return bytesRead;
            }
        }
    }

    // Private Methods (Notification and Rotation)  ---------------------------

    /**
     * Called to send a log threshold reached notification.
     */
    private void sendLogThresholdNotification(long thresholdSize, long actualSize) {
        INotification notification = m_context.createNotification((short) 0,
                INotification.SUBCATEGORY_TEXT[1], LOGTHRESHOLD_NOTIFICATION_TYPE, 2);
        notification.setLogType((short) 0);
        notification.setAttribute("Directory", m_logDirectoryPath);
        notification.setAttribute("BaseFilename", m_baseLogFileName);
        notification.setAttribute("ThresholdSize", new Long(thresholdSize));
        notification.setAttribute("ActualSize", new Long(actualSize));

        // and send the notification
        m_context.sendNotification(notification);
    }

    /**
     * Called to send a log notification due to failure to write to log.
     */
    private void sendLogFailureNotification(long sizeAtFailure) {
        INotification notification = m_context.createNotification((short) 0,
                INotification.SUBCATEGORY_TEXT[1], LOGFAILURE_NOTIFICATION_TYPE, 1);
        notification.setLogType((short) 2);
        notification.setAttribute("SizeAtFailure", new Long(sizeAtFailure));

        // and send the notification
        m_context.sendNotification(notification);
    }

    /**
     * Returns the files that represent the archived log files.
     *
     * @param sort  Whether to sort the returned files.
     * @return An array of the <code>File</code>s that represent the current
     *          set of the archived log files.
     */
    private File[] getArchivedLogFiles(boolean sort) {
        // construct a filter to restrict files to the archived log files
        File logDirectoryPath = new File(m_logDirectoryPath);
        // The trailing dot limits the match to archives. For a base name "x.log" it matches
        // "x.log.<suffix>" but not the current "x.log" itself.
        final String archiveFilenamePrefix = m_baseLogFileName + '.';
        FilenameFilter archiveFilenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File directory, String filename) {
                return filename.startsWith(archiveFilenamePrefix);
            }
        };

        // get files in that directory
        File[] archivedLogFiles = logDirectoryPath.listFiles(archiveFilenameFilter);
        if (archivedLogFiles == null) {
            // listFiles returns null when the directory is missing or cannot be listed. Callers
            // then get an empty array instead.
            archivedLogFiles = new File[0];
            return archivedLogFiles;
        }

        // sort them
        if (sort) {
            // Sorting is skipped for callers that only sum lengths, since order does not matter to
            // them.
            archivedLogFiles = (File[]) Sorter.sort(archivedLogFiles);
        }

        // and return them
        return archivedLogFiles;
    }

    /**
     * Forces an attempt to rollover the log file. Only permissible in QA mode.
     */
    public void attemptLogFileRollover() throws IOException {
        // check we are in QA mode
        if (!IContainer.QA_MODE) {
            throw new IllegalAccessError("Manual log file rollover attempt only permissible in QA mode!");
        }

        synchronized (System.out) {
            synchronized (m_lock) {
                // check for rollover
                m_currentLogFile.rollover();
            }
        }
    }

    // Private Classes  -------------------------------------------------------

    /**
     * Task run every <code>LOG_ROLLOVER_CHECK_INTERVAL_HOURS</code> hours to
     * attempt log file rollover; each run schedules the next one.
     */
    private final class RolloverTask implements Runnable {
        @Override
        public void run() {
            synchronized (System.out) {
                synchronized (m_lock) {
                    try {
                        // attempt file rollover
                        if (m_currentLogFile != null) {
                            // The current file is null after close, so a run that is already in
                            // progress skips the rollover.
                            m_currentLogFile.rollover();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // always schedule next rollover attempt
                        schedule();
                    }
                }
            }
        }

        public void schedule() {
            Calendar nextRolloverAttemptTime = Calendar.getInstance();
            if (CALCULATE_NEXT_ROLLOVER_TIME_IN == 0) {
                // the next multiple of the interval, in minutes since midnight
                int minuteOfDay = nextRolloverAttemptTime.get(Calendar.HOUR_OF_DAY) * 60
                        + nextRolloverAttemptTime.get(Calendar.MINUTE);
                int nextRolloverMinute = (minuteOfDay / LOG_ROLLOVER_CHECK_INTERVAL + 1) * LOG_ROLLOVER_CHECK_INTERVAL;
                nextRolloverAttemptTime.set(nextRolloverAttemptTime.get(Calendar.YEAR), nextRolloverAttemptTime.get(Calendar.MONTH),
                        nextRolloverAttemptTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                nextRolloverAttemptTime.add(Calendar.MINUTE, nextRolloverMinute);
                m_context.scheduleTask(this, nextRolloverAttemptTime.getTime());
                return;
            }

            // calculate time for next rollover: the next interval boundary within the day
            // This picks the next multiple of the interval after the current hour. With an
            // interval of 6 at 14:xx, (14/6 + 1) * 6 = 18, so the next run is at 18:00 today. With
            // the default of 24 the result is always 24, which is midnight tomorrow.
            int nextRolloverHour = (nextRolloverAttemptTime.get(Calendar.HOUR_OF_DAY)
                    / LOG_ROLLOVER_CHECK_INTERVAL_HOURS + 1)
                    * LOG_ROLLOVER_CHECK_INTERVAL_HOURS;

            // start from midnight today and add the computed hours
            nextRolloverAttemptTime.set(nextRolloverAttemptTime.get(Calendar.YEAR), nextRolloverAttemptTime.get(Calendar.MONTH),
                    nextRolloverAttemptTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            // The hour count can be 24 or more, for example an interval of 5 at 22:xx gives 25.
            // Calendar.add rolls that over into the next day, giving 01:00 tomorrow.
            nextRolloverAttemptTime.add(Calendar.HOUR, nextRolloverHour);

            // schedule the task
            m_context.scheduleTask(this, nextRolloverAttemptTime.getTime());
        }
    }

}
