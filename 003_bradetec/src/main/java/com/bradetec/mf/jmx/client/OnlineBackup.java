/*
 * Command-line tool that connects over a JMS connector, starts an online backup of the directory
 * service through a proxy, and polls its status until it is no longer in progress. It then prints
 * whether the backup failed or finished and disconnects.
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
     * Shared pattern for the start and completion times printed at the end; only main uses it.
     */
    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    static
    {
        SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
    }
    
    public static void main (String args[])
        throws Exception
    {
        // Parse the parameters
        String directoryPath = args[0];
        // The arguments are directory, overwrite flag, domain and connection URL; credentials are
        // used only when exactly six arguments are given, and fewer than four throws
        // ArrayIndexOutOfBoundsException.
        String overwriteFiles = args[1];
        String domain = args[2];
        String url = args[3];        
        String user = null;
        String password = null;
        if ( args.length == 6 )
        {
            user = args[4];
            password = args[5];
        }
        JMSConnectorClient connectorClient = new JMSConnectorClient();
        Hashtable env = new Hashtable();
        env.put("ConnectionURLs",url);             
        if ( user != null )
        {        
            env.put("DefaultUser",user);
        }
        if ( password != null )
        {        
            env.put("DefaultPassword",password);        
        }
        JMSConnectorAddress address = new JMSConnectorAddress(env);
        connectorClient.connect( address, 0 );
        
        // Create the proxy and start the backup
        String directoryServiceNameString = domain+".DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
        // E.g. domain D1 gives "D1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE".
        ObjectName objectName = new ObjectName(directoryServiceNameString);
        IDirectoryAdminService directoryServiceProxy = new DirectoryServiceProxy(connectorClient, objectName);
        // new Boolean(String) is true only for "true" in any letter case, so other text such as
        // "yes" means no overwrite.
        directoryServiceProxy.startBackup(directoryPath,new Boolean(overwriteFiles));        
        IBackupStatus status = directoryServiceProxy.getBackupStatus();
        // Do not return until the backup is done
        while ( status.isInProgress() )
        {
            // Polls every 5000 ms with no time limit, so the tool waits as long as the backup
            // reports progress.
            Thread.sleep(5000);
            status = directoryServiceProxy.getBackupStatus();
        }
        // Print out results
        if ( status.getCompletionTime() == -1 )
        {            
            // A completion time of -1 after polling is reported as failure, with the start time
            // shown for reference.
            System.out.println("Online backup started on "+SIMPLE_DATE_FORMAT.format(new Date(status.getStartTime()))+
                " has failed. You can find more information in the container log");
        }
        else
        {
            System.out.println("Online backup finished successfuly at "+
                        SIMPLE_DATE_FORMAT.format(new Date(status.getCompletionTime())));
        }
        // Disconnect
        connectorClient.disconnect();
    }
}
