/*
 * Command-line tool that runs an online backup of a domain's directory service and reports how it
 * ended. It takes the backup directory, override flag, domain and connection URL, plus an optional
 * username and password. It connects a JMS connector client and calls the service through a proxy.
 * Then it polls the backup status every five seconds until the backup is no longer in progress,
 * prints failure or success, and disconnects.
 */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.runtime.IBackupStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.management.ObjectName;

public class OnlineBackup
{
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own formatter instead of sharing
   * one.
   */
  private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT_THREAD_LOCAL =
          new ThreadLocal<SimpleDateFormat>()
          {
            @Override
            protected SimpleDateFormat initialValue()
            {
              return new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            }
          };

  public static void main(String[] args) throws Exception
  {
    final String backupDir = args[0];
    final String override = args[1];
    final String domain = args[2];
    final String url = args[3];

    String username = null;
    String password = null;

    // The credentials are read only when exactly six arguments are given; any other count connects
    // without them.
    if (args.length == 6)
    {
      username = args[4];
      password = args[5];
    }

    JMSConnectorClient server = new JMSConnectorClient();
    Hashtable env = new Hashtable();
    env.put("ConnectionURLs",url);
    if (username != null)
    {
      env.put("DefaultUser",username);
    }
    if (password != null)
    {
      env.put("DefaultPassword",password);
    }

    JMSConnectorAddress address = new JMSConnectorAddress(env);

    server.connect(address, 0L);

    // For domain "D1" this builds "D1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE".
    final String dsName = domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
    IDirectoryAdminService dsService = new DirectoryServiceProxy(server, new ObjectName(dsName));

    // The override text becomes true only for "true" in any letter case; any other text means
    // false.
    dsService.startBackup(backupDir, new Boolean(override));

    IBackupStatus status = dsService.getBackupStatus();

    while (status.isInProgress())
    {
      Thread.sleep(5000);
      status = dsService.getBackupStatus();
    }

    // A completion time of -1 marks a failed backup, so the start time is reported instead.
    if (status.getCompletionTime() == -1)
    {
      System.out.println("Online backup started on " + SIMPLE_DATE_FORMAT_THREAD_LOCAL.get().format(new Date(status
              .getStartTime())) +
              " has failed. You can find more information in the container log");
    }
    else
    {
      System.out.println("Online backup finished successfuly at " + SIMPLE_DATE_FORMAT_THREAD_LOCAL.get().format(new Date(status
              .getCompletionTime())));
    }
    server.disconnect();
  }
}
