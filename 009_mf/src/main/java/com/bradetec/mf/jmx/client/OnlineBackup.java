/*
 * Starts an online backup of the directory service over JMX and waits for it to end. main reads
 * the backup path, backup flag, domain and connection URL by position. It connects a
 * JMSConnectorClient, wraps the directory service object name in a proxy, starts the backup and
 * polls its status until it is no longer in progress. A completion time of -1 is reported as
 * failure, stamped with the start time; any other value is printed as the finish time.
 */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.runtime.IBackupStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.management.ObjectName;

/**
 * This class starts online backup process.
 * Arguments: backup path, backup flag, domain, connection URLs and optionally user and password.
*/
public class OnlineBackup
{
	/**
	 * Static and shared, so it stays usable only while main is its sole caller, because
	 * SimpleDateFormat is not thread-safe.
	 */
	private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
	
	static
	{
		// The pattern gives a two-digit year and a 24-hour clock for both messages below.
		SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
	}

	public static void main(String[] args) throws Exception
	{
		// With fewer than four arguments this throws ArrayIndexOutOfBoundsException before any
		// connection is made.
		String backupPath = args[0];
	    String backupFlag = args[1];
		String domain = args[2];
		String url = args[3];
		
		String username = null;
		String password = null;
		// Credentials are read only when exactly six arguments are given; with five or seven they
		// are ignored.
		if (args.length == 6)
		{
			username = args[4];
			password = args[5];
		}

		JMSConnectorClient connector = new JMSConnectorClient();
		Hashtable conHash = new Hashtable();
		conHash.put("ConnectionURLs", url);
		if (null != username)
		{
			conHash.put("DefaultUser", username);
		}
		if (null != password)
		{
			conHash.put("DefaultPassword", password);
		}
		connector.connect(new JMSConnectorAddress(conHash), 0);

		String objectNameString = domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
		IDirectoryAdminService directoryAdminService = 
			new DirectoryServiceProxy(connector, new ObjectName(objectNameString));
		
		// new Boolean(String) yields true only for "true" in any letter case, and false for every
		// other flag value.
		directoryAdminService.startBackup(backupPath, new Boolean(backupFlag));
		
		IBackupStatus backupStatus = directoryAdminService.getBackupStatus();
		while (backupStatus.isInProgress())
		{
			// Status is re-read every five seconds, with no limit on how long the loop may wait.
			Thread.sleep(5000);
			backupStatus = directoryAdminService.getBackupStatus();
		}
		
		if (-1 == backupStatus.getCompletionTime())
		{
			System.out.println("Online backup started on " + SIMPLE_DATE_FORMAT.format(
				new Date(backupStatus.getStartTime())) + " has failed. You can find more information in the container log");
		}
		else
		{
			System.out.println("Online backup finished successfuly at " + 
				SIMPLE_DATE_FORMAT.format(new Date(backupStatus.getCompletionTime())));
		}
		connector.disconnect();
	}
}
