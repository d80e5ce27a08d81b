/*
 * Starts, restarts and stops a container, then judges success by watching its log file. Launches
 * run a generated or existing batch file through a detached Windows command, or a shell script as
 * a child process. Shutdown and restart are remote invocations on the container's AGENT object.
 * Each action first records the log's line count, and a LogWatcher then polls for a marker line
 * past that count. The local shutdown writes a signal file holding the start timestamp and a force
 * flag, then can wait on a lock file.
 */
package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.util.LockFile;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.jmx.client.JMSConnectorClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.management.ObjectName;

/**
 * A container driver that launches, restarts and shuts down a container
 * through scripts and watches the container log for the resulting state.
 */
public final class LauncherContainerDriver implements
		ILauncherContainerDriver {

	/**
	 * Relative file name that the generated install script redirects winservice output into.
	 */
	private static String INSTALL_AND_START_LOG = "winservice_install_and_start.log";

	private static String INSTALL_AND_START_ERROR_LOG = "winservice_install_and_start_error.log";

	private static String CONTAINER_LAUNCH_ERROR_LOG = "container_launch_error.log";

	private static final String INSTALL_AND_START_SCRIPT_NAME = "winservice_install_and_start.bat";

	private static final String LAUNCH_CONTAINER_BAT_SCRIPT_NAME = "launchcontainer.bat";

	private static final String LAUNCH_CONTAINER_SH_SCRIPT_NAME = "launchcontainer.sh";

	/**
	 * Launch error prefixes, each completed by appending the nonzero exit code and any captured
	 * process output.
	 */
	private static final String FAILED_TO_INSTALL_WS_ERROR_TEXT = "Failed to start the Windows Service install process"
			+ ": Exit error ";

	private static final String FAILED_TO_LAUNCH_BAT_ERROR_TEXT = "Failed to start windows cmd to launch the container"
			+ ": Exit error ";

	private static final String FILELOG_SUFFIX = ".log";

	/**
	 * Marker texts are matched as substrings anywhere in a log line, not as whole lines.
	 */
	private static final String RESTART_LOG_ENTRY = "Restart initiated";

	private static final String STARTUP_COMPLETE_LOG_ENTRY = "startup complete";

	private static final String SHUTDOWN_EXIT_LOG_ENTRY = "(info) Exiting...";

	private static String INSTALL_AND_START_INSTRUCTIONS = null;
	static {
		StringBuffer sb = new StringBuffer();

		sb.append("call .\\winservice /install > ").append(INSTALL_AND_START_LOG)
				.append(IContainer.NEWLINE);
		sb.append("sleep 5").append(IContainer.NEWLINE);
		sb.append("call .\\winservice /start >> ").append(INSTALL_AND_START_LOG);

		INSTALL_AND_START_INSTRUCTIONS = sb.toString();
	}

	private static String START_WS_LOG = "start_ws.log";

	private static String START_WS_ERROR_LOG = "winservice_start_error.log";

	private static final String FAILED_TO_START_WS_ERROR_TEXT = "Failed to start the Windows Service start process"
			+ ": Exit error ";

	private static final String START_WS_SCRIPT_NAME = "winservice_start.bat";

	private static String START_WS_INSTRUCTIONS = null;
	static {
		// The start-only script appends to its own log with >> and never overwrites it.
		StringBuffer sb = new StringBuffer();
		sb.append("call .\\winservice /start >> ").append(START_WS_LOG);

		START_WS_INSTRUCTIONS = sb.toString();
	}

	File m_containerDir;

	/**
	 * Set by init from the log_location file or the default name; every launch and shutdown
	 * watcher reads this file.
	 */
	File m_logFile = null;

	/**
	 * Its last path element becomes the container name, so init needs it to be non-null.
	 */
	String m_containerDSPath =  null;

	String m_containerName = null;

	String m_fullContainerName = null;
	
	String m_domainName = null;
	

	/**
	 * Each Boolean argument is true only for the text "true", ignoring case; any other value,
	 * including a typo, means false.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err
					.println("The com.bradetec.mf.framework.agent.ci.LauncherContainerDriver container shutdown programs requires 3 arguments: ");
			System.err
					.println("Working directory path, synchronous (true | false) and forced shutdown (true | false)");

			throw new Exception("Bad Arguments");
		}

		File workingDir = new File(args[0]);
		boolean synchronous = (new Boolean(args[1])).booleanValue();
		boolean force = (new Boolean(args[2])).booleanValue();

		LauncherContainerDriver
				.shutdownLocalContainer(workingDir, synchronous, force);
	}

	/**
	 * container.ini must provide CONTAINER_PATH, since init builds a File from it.
	 */
	LauncherContainerDriver(File containerDir) throws IOException {
		File containerINI = new File(containerDir, "container.ini");
		Properties props = ContainerUtil.readProperties(new FileInputStream(containerINI));

		init(containerDir, props.getProperty("DOMAIN_NAME"), props.getProperty("CONTAINER_PATH"));
	}

	LauncherContainerDriver(File containerDir, String domainName, String containerDSPath) {
		init(containerDir, domainName, containerDSPath);
	}

	private void init(File containerDir, String domainName, String containerDSPath) {
		m_containerDir = containerDir;
		m_domainName = domainName;
		m_containerDSPath = containerDSPath;

		// Example: domain "D1" and path "/Containers/c1" give container name "c1", full name
		// "D1.c1" and default log name "D1.c1.log".
		m_containerName = (new File(m_containerDSPath)).getName();
		m_fullContainerName = m_domainName + "." + m_containerName;
		String fullDefaultLogName = m_fullContainerName + FILELOG_SUFFIX;

		String logLocation = null;
		File logLocationFile = new File(m_containerDir, "log_location");

		// attempt to read a log location if present
		if (logLocationFile.exists()) {
			// A log_location file that cannot be read is treated as absent, and the default
			// location is used.
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(logLocationFile)));
				try {
					String line = reader.readLine();
					if (line != null) {
						line = line.trim();
						if (line.length() > 0)
							logLocation = line;
					}
				} finally {
					reader.close();
				}
			} catch (IOException io) {
				//ignore
			}
		}

		File logDir = null;

		// do we have a log location ?
		if (logLocation != null) {
			// An absolute log_location is used as given; a relative one is resolved against the
			// container directory.
			File tempFile = new File(logLocation);
			if (tempFile.isAbsolute())
				logDir = tempFile;
			else
				logDir = new File(m_containerDir, logLocation);
		} else {
			logDir = new File(m_containerDir, fullDefaultLogName);
		}

		// get the log file
		m_logFile = new File(logDir, fullDefaultLogName);
	}
	
	public void installAsWindowsServiceAndStart() throws Exception {
		// The script is rewritten on every call, replacing any earlier copy.
		String scriptPath = (new File(m_containerDir, INSTALL_AND_START_SCRIPT_NAME)).getAbsolutePath();
		writeScript(INSTALL_AND_START_INSTRUCTIONS, scriptPath);
		// The line count is taken before launch so that startup markers left over from earlier
		// runs are not counted.
		int logInitialLength = LauncherContainerDriver.countFileLines(m_logFile);

		startWindowsCMDProcess(INSTALL_AND_START_SCRIPT_NAME, INSTALL_AND_START_ERROR_LOG, FAILED_TO_INSTALL_WS_ERROR_TEXT);
		(new LogWatcher(m_logFile, STARTUP_COMPLETE_LOG_ENTRY, logInitialLength)).waitForTextFound();
	}

	public void launchContainerAsWindowsService() throws Exception {
		String scriptPath = (new File(m_containerDir, START_WS_SCRIPT_NAME)).getAbsolutePath();
		writeScript(START_WS_INSTRUCTIONS, scriptPath);
		int logInitialLength = LauncherContainerDriver.countFileLines(m_logFile);

		startWindowsCMDProcess(START_WS_SCRIPT_NAME, START_WS_ERROR_LOG, FAILED_TO_START_WS_ERROR_TEXT);
		(new LogWatcher(m_logFile, STARTUP_COMPLETE_LOG_ENTRY, logInitialLength)).waitForTextFound();
	}

	/**
	 * Unlike the Windows service paths, this runs the launchcontainer.bat already in the container
	 * directory and does not generate it.
	 */
	public void launchContainerWithBAT() throws Exception {
		int logInitialLength = LauncherContainerDriver.countFileLines(m_logFile);

		startWindowsCMDProcess(LAUNCH_CONTAINER_BAT_SCRIPT_NAME, CONTAINER_LAUNCH_ERROR_LOG, FAILED_TO_LAUNCH_BAT_ERROR_TEXT);
		(new LogWatcher(m_logFile, STARTUP_COMPLETE_LOG_ENTRY, logInitialLength)).waitForTextFound();
	}

	public void launchContainerWithSH() throws Exception {
		ContainerProcess tempContainerProc = null;
		int logInitialLength = LauncherContainerDriver.countFileLines(m_logFile);

		String scriptPath = (new File(m_containerDir, LAUNCH_CONTAINER_SH_SCRIPT_NAME)).getAbsolutePath();

		try {
			ArrayList<String> execCommand = new ArrayList<String>();
			execCommand.add(scriptPath);
	
			tempContainerProc = 
              new ContainerProcess(execCommand,
                                   m_containerDSPath,
								   m_containerDir.getAbsolutePath(),
								   null);
			// A failure here is only written to the launch error log. Nothing is thrown, so the
			// waiting thread below is what reports the problem.
			tempContainerProc.exec();
		} catch (Throwable t) {
			log(printStackTrace(t, t.getMessage()), (new File(m_containerDir, CONTAINER_LAUNCH_ERROR_LOG)).getAbsolutePath());
		}

		final LogWatcher logWatcher = new LogWatcher(m_logFile, STARTUP_COMPLETE_LOG_ENTRY, logInitialLength);
		final ContainerProcess containerProc = tempContainerProc;

		// Waits for the script process to exit. A nonzero exit code, or any exception, is handed
		// to the watcher so waitForTextFound throws rather than waiting forever. An exit code of 0
		// leaves the watcher waiting for the marker.
		Thread procThread = new Thread(
				"com.bradetec.mf.framework.agent.ci.LauncherContainerDriver.launchContainerWithSH process threasd") {
			public void run() {
				try {
					int exitCode = containerProc.waitFor();
					if (exitCode != 0) {
						StringBuffer sb = new StringBuffer();
						sb
								.append("Failed to launch container: Exit error ")
								.append(new Integer(exitCode).toString())
								.append(IContainer.NEWLINE);

						String outMsg = containerProc.getOutput();
						if ((outMsg != null) && (outMsg.length() > 0))
							sb.append(outMsg).append(IContainer.NEWLINE);

						outMsg = containerProc.getError();
						if ((outMsg != null) && (outMsg.length() > 0))
							sb.append(outMsg);

						logWatcher.setException(new Exception(sb.toString()));
					}
				} catch (Exception e) {
					logWatcher.setException(e);
				}
			}
		};

		// Daemon, so a process that never exits does not keep the JVM alive.
		procThread.setDaemon(true);
		procThread.start();

		logWatcher.waitForTextFound();
	}

	public void shutdown(JMSConnectorClient connector) throws Exception {
		shutdownContainer(connector, m_domainName, m_containerName, m_logFile);
	}

	public static void shutdownContainer(JMSConnectorClient connector, String domainName, String containerName, File containerLog) throws Exception {
		int logInitialLength = LauncherContainerDriver.countFileLines(containerLog);

		// With domain "D1" and container "c1" the target is "D1.c1:ID=AGENT".
		ObjectName agentComponent = new ObjectName(domainName + '.' + containerName + ':' + "ID=AGENT");
		connector.invoke(agentComponent, "shutdown", new Object[0], new String[0]);
		
		(new LogWatcher(containerLog, SHUTDOWN_EXIT_LOG_ENTRY, logInitialLength)).waitForTextFound();
	}

	public static void restartContainer(JMSConnectorClient connector, String domainName, String containerName, File containerLog) throws Exception {
		restartContainer(connector, domainName, containerName, containerLog, false);
	}

	public static void restartContainer(JMSConnectorClient connector, String domainName, String containerName, File containerLog, boolean cleanRestart) throws Exception {
		int logInitialLength = LauncherContainerDriver.countFileLines(containerLog);

		ObjectName agentComponent = new ObjectName(domainName + '.' + containerName + ':' + "ID=AGENT");
		// A clean restart differs only in which operation name is invoked; the log waits are the
		// same.
		connector.invoke(agentComponent, (cleanRestart) ? "cleanRestart" : "restart", new Object[0], new String[0]);
		
		(new LogWatcher(containerLog, RESTART_LOG_ENTRY, logInitialLength)).waitForTextFound();
		(new LogWatcher(containerLog, STARTUP_COMPLETE_LOG_ENTRY, logInitialLength)).waitForTextFound();
	}

	private void writeScript(String scriptText, String scriptPath) throws IOException {
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(scriptPath, false)), true);
		writer.println(scriptText);
		writer.close();
	}

	/**
	 * The outer cmd uses start to open a separate cmd that runs the script, and it returns once
	 * that launch is done. The exit code therefore reports whether the script could be launched,
	 * not how the script ended.
	 */
	void startWindowsCMDProcess(String scriptName, String launchErrorLog, String errorText) {
		try {
			ArrayList<String> execCommand = new ArrayList<String>();
			execCommand.add("cmd.exe");
			execCommand.add("/C");
			execCommand.add("start");
			execCommand.add("cmd.exe");
			execCommand.add("/C");
			execCommand.add(scriptName);
	
			// The command is run without a shell-level wait on the script, so waitFor here returns
			// quickly.
			ContainerProcess cmdProcess = 
              new ContainerProcess(execCommand,
                                   m_containerDSPath,
								   m_containerDir.getAbsolutePath(),
								   null);
			cmdProcess.exec();
			int exitCode = cmdProcess.waitFor();

			if (exitCode != 0) {
				StringBuffer sb = new StringBuffer();
				sb
						.append(errorText)
						.append(new Integer(exitCode).toString())
						.append(IContainer.NEWLINE);

				String outMsg = cmdProcess.getOutput();
				if ((outMsg != null) && (outMsg.length() > 0))
					sb.append(outMsg).append(IContainer.NEWLINE);

				outMsg = cmdProcess.getError();
				if ((outMsg != null) && (outMsg.length() > 0))
					sb.append(outMsg);

				// Launch problems are written to a per-script error file and then thrown, so
				// the caller does not wait for startup text that will not come.
				log(sb.toString(), (new File(m_containerDir, launchErrorLog)).getAbsolutePath());
				// This exception is caught by the handler below. That handler rewrites the same
				// error file with the message plus a stack trace, then rethrows it unchanged.
				throw new IllegalStateException(sb.toString());
			}			
		} catch (Throwable t) {
			try {
				// A failure to write the error file is swallowed so the original problem is what
				// propagates.
				log(printStackTrace(t,	t.getMessage()), (new File(m_containerDir, launchErrorLog)).getAbsolutePath());
			} catch (Exception e1) {
			}
			// Runtime exceptions pass through as they are; checked exceptions and Errors are
			// wrapped in a RuntimeException.
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			throw new RuntimeException(t);
		}
	}

	/**
	 * Opens the file with append false, so each call replaces what an earlier call wrote.
	 */
	private static void log(String msg, String fileName) throws Exception {
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName, false)), true);
		writer.println(msg);
		writer.close();
	}

	/**
	 * Returns the message, a newline, then the stack trace, decoded with the platform default
	 * charset.
	 */
	private static String printStackTrace(Throwable exception, String message) {
		StringBuffer buffer = new StringBuffer(message);

		buffer.append(IContainer.NEWLINE);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(out, true);

		exception.printStackTrace(writer);

		byte[] data = out.toByteArray();

		try {
			out.close();
		} catch (IOException io) {
			//This'll never happen
		}

		buffer.append(new String(data));

		return buffer.toString();
	}

	/**
	 * A missing file counts as 0 lines, so a watcher started before the log exists accepts a
	 * marker on any line.
	 */
	public static int countFileLines(File logFile) throws IOException {
		if (!logFile.exists())
			return 0;

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(logFile)));

		int count = 0;
		while (reader.readLine() != null)
			count++;
		reader.close();

		return count;
	}

	public static boolean lookForText(String text, File logFile, int afterLine) throws IOException {
		return lookForText(text, logFile, afterLine, null);
	}

	/**
	 * Scans the whole file and keeps the number of the last matching line. When the file now has
	 * fewer lines than afterLine, the log is treated as rolled over. That is reported through the
	 * optional one-element array, which is set only in that case.
	 */
	private static boolean lookForText(String text, File logFile, int afterLine, Boolean[] rolledOverPoniter) throws IOException {
		if (!logFile.exists())
			return false;

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(logFile)));

		int lineNum = 0;
		int lineFound = 0;
		String line = null;

		while (((line = reader.readLine()) != null)) {
			lineNum++;

			if (line.indexOf(text) != -1)
				lineFound = lineNum;
		}

		reader.close();

		// fewer lines than before means the log was rolled over
		boolean logRolledOver = lineNum < afterLine;
		if (rolledOverPoniter != null && logRolledOver)
			rolledOverPoniter[0] = Boolean.TRUE;

		// Example with baseline 120: a file of 130 lines matching at 125 gives true, and one
		// matching only at 100 gives false. A file of 40 lines matching at 10 counts as rolled
		// over and gives true.
		return lineFound > afterLine || (logRolledOver && lineFound > 0);
	}

	/**
	 * Line numbers are 1-based. Returns null for a missing file, a number of 0 or less, or a
	 * number past the end.
	 */
	public static String getLineText(File logFile, int targetLineNum) throws IOException {
		if ((!logFile.exists()) || (targetLineNum <= 0))
			return null;

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));

		int lineNum = 0;
		String line = null;

		while (((line = reader.readLine()) != null)) {
			lineNum++;
			if (lineNum == targetLineNum) {
				reader.close();
				return line;
			}
		}

		reader.close();

		return null;
	}

	/**
	 * The polling thread starts in the constructor, so watching begins as soon as a LogWatcher is
	 * created. waitForTextFound then blocks on the watcher's own monitor until setFound or
	 * setException wakes it.
	 */
	public static class LogWatcher {
		private File m_logFile;

		private String m_text;

		private boolean m_found;

		private boolean m_stop;

		private Exception m_exception;

		private int m_initialLength;

		private boolean m_logRolledOver;

		public LogWatcher(File logFile, String text, int initialLength) {
			m_logFile = logFile;
			m_text = text;
			m_found = false;
			m_stop = false;
			m_exception = null;
			m_initialLength = initialLength;
			m_logRolledOver = false;

			Thread watchThread = new Thread("com.bradetec.mf.framework.agent.ci.LauncherContainerDriver log watcher") {
				public void run() {
					try {
						while (!m_stop) {
							// The rollover array is passed only until a rollover has been
							// recorded. While it is pending, the array is non-null whenever the
							// check below reads it.
							Boolean rolledOverPointer[] = (!m_logRolledOver) ? new Boolean[1] : null;
							boolean textFound = LauncherContainerDriver.lookForText(m_text, m_logFile, m_initialLength, rolledOverPointer);
							// After a rollover with no match, the baseline drops to 0, so later
							// polls accept a marker on any line of the new file.
							if (!textFound && !m_logRolledOver && rolledOverPointer[0] != null ) {
								m_initialLength = 0;
								m_logRolledOver = true;
							}

							if (textFound) {
								setFound();
								break;
							}

							// The log is polled every five seconds, so detection can lag the log
							// write by up to that long.
							Thread.sleep(5000); //wait 5 secs
						}
					} catch (Exception e) {
						// Any read error ends polling and is handed to the waiter, which throws
						// it.
						setException(e);
					}
				}
			};

			watchThread.setDaemon(true);
			watchThread.start();
		}

		public void waitForTextFound() throws Exception {
			waitForTextFound(-1);
		}

		/**
		 * A waitPeriod of 0 or less waits without limit. A positive limit is counted in 1000 ms
		 * steps per loop pass, so 2500 gives up after the third pass. Interrupts during wait are
		 * ignored.
		 */
		public synchronized void waitForTextFound(long waitPeriod) throws Exception {
			long waitCounter = 0;

			while ((!m_found) && (m_exception == null)) {
				try {
					wait(1000); // wait a second
					waitCounter += 1000;
				} catch (Exception e) {
				}

				if ((waitPeriod > 0) && (waitCounter >= waitPeriod)) {
					// Stops the polling thread before reporting the timeout.
					m_stop = true;
					throw new Exception("The \"" + m_text
							+ "\" text was not found in log \""
							+ m_logFile.getAbsolutePath() + "\" after "
							+ waitPeriod + " millis");
				}

				if (m_exception != null)
					throw m_exception;
			}
		}

		/**
		 * Both setters are synchronized and call notifyAll, so a thread blocked in
		 * waitForTextFound rechecks its loop condition at once.
		 */
		private synchronized void setFound() {
			m_found = true;
			notifyAll();
		}

		final synchronized void setException(Exception e) {
			m_exception = e;
			notifyAll();
		}
	}
	
	/**
	 * Returns false and sends no signal when start_timestamp is missing, unreadable or empty.
	 * Otherwise the shutdown file gets the timestamp line and "true" or "false" for force, and the
	 * method returns true, after waiting when asked to.
	 */
	public static boolean shutdownLocalContainer(File containerWD, boolean waitForShutdown, boolean force) throws Exception {
		File timestampFile = new File(containerWD, "start_timestamp");
		File shutdownFile = new File(containerWD, "shutdown_sonic_container");

		String startupTimestamp = null;
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(timestampFile)));
			// On an empty file readLine returns null, and the resulting exception is caught, which
			// leaves the timestamp null.
			startupTimestamp = reader.readLine().trim();
		} catch (Exception e) { //safe to ignore: don't have a start timestamp file
		} finally {
			if (reader != null)
				try { reader.close(); } catch (Exception e) {}
		}
		
		if (startupTimestamp == null) {
			return false;
		} else {
			String doForce = (force) ? "true" : "false";
	
			// The old signal file is deleted before the new timestamp and force flag are written.
			shutdownFile.delete();
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(shutdownFile, false)), true);
			writer.println(startupTimestamp);
			writer.println(doForce);
			writer.close();
			
			if (!waitForShutdown)
				return true;
		}
		
		waitForContainerToShutdown(containerWD);		
		
		return true;
	}
	
	/**
	 * Retries every two seconds, with no time limit, until LockFile.lock succeeds. It then
	 * releases the lock straight away, since the lock is only used as a signal.
	 */
	public static void waitForContainerToShutdown(File containerWD) throws Exception {
		LockFile containerRunningLock = new LockFile((new File(containerWD, "container_running.lock")).getAbsolutePath());
		
		while(!containerRunningLock.lock())
			Thread.sleep(2000); //sleeps for 2 secs
		
		containerRunningLock.unlock();
	}
}
