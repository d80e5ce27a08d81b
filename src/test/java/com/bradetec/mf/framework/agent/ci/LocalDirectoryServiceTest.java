package com.bradetec.mf.framework.agent.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher's local directory service creates the domain's storage in the host directory, as
 * the "create" run of its main does, and the domain opens again from there.
 */
public class LocalDirectoryServiceTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void createsTheDomainStorage() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        Hashtable env = new Hashtable();
        // The domain's storage goes under this directory, in Domain1/data.odb.
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        LocalDirectoryService local = new LocalDirectoryService();
        IDirectoryAdminService ds = local.getDS(new LocalDirectoryService.TestLogger(), "Domain1", env);
        ds.setElement(ElementFactory.createElement("/e1", "T", "105"), null);
        // Closed before the factory opens the same storage from disk below.
        local.close();
        assertTrue(new File(hostDir, "Domain1/data.odb").isDirectory());

        env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService reopened = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        try
        {
            assertEquals("T", reopened.getElement("/e1", false).getIdentity().getType());
        }
        finally
        {
            reopened.close();
        }
    }

    /**
     * Binding port 0 lets the system pick a free port. It is closed again so the service can bind
     * it, though another process may take it in between.
     */
    private static int freePort() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** The environment the main gives openReplicatedStorage, on the given ports. */
    private static Hashtable replicationEnv(File hostDir, int primaryPort, int backupPort)
    {
        HashMap connection = new HashMap();
        connection.put("PRIMARY_PORT", new Integer(primaryPort));
        connection.put("BACKUP_PORT", new Integer(backupPort));
        connection.put("PROTOCOL", "TCP");
        connection.put("WEIGHT", new Integer(1));
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        // One map per replication connection, each with both ports, protocol and weight.
        env.put("REPLICATION_CONNECTIONS", new HashMap[] { connection });
        env.put("DUAL_ACTIVE_RESOLUTION", Boolean.TRUE);
        env.put("PING_INTERVAL", new Integer(30));
        env.put("RETRY_INTERVAL", new Integer(180));
        return env;
    }

    /**
     * A primary made by "create" and an empty backup pair up on localhost: the backup takes the
     * primary's storage, and a change made on the active primary reaches it.
     */
    @Test
    public void primaryAndBackupPairUp() throws Exception
    {
        final File primaryDir = m_tmp.newFolder("primary");
        File backupDir = m_tmp.newFolder("backup");
        final int primaryPort = freePort();
        final int backupPort = freePort();
        LocalDirectoryService create = new LocalDirectoryService();
        // The "create" run gives the primary its storage, holding /e1, before replication is
        // opened.
        create.getDS(new LocalDirectoryService.TestLogger(), "Domain1", replicationEnv(primaryDir, primaryPort, backupPort))
            .setElement(ElementFactory.createElement("/e1", "T", "105"), null);
        create.close();

        final LocalDirectoryService primary = new LocalDirectoryService();
        final IDirectoryAdminService[] primaryDS = new IDirectoryAdminService[1];
        // Carries an exception out of the primary's thread so it is rethrown here after the join.
        final Exception[] failure = new Exception[1];
        // The primary opens on its own thread so it and the backup can start together and pair up
        // in this one JVM.
        Thread primaryStart = new Thread()
        {
            public void run()
            {
                try
                {
                    primary.openReplicatedStorage(new LocalDirectoryService.TestLogger(), "Domain1",
                                                  replicationEnv(primaryDir, primaryPort, backupPort), Boolean.TRUE, Boolean.FALSE);
                    primaryDS[0] = primary.getReplicatedDS();
                }
                catch (Exception e)
                {
                    failure[0] = e;
                }
            }
        };
        primaryStart.start();
        LocalDirectoryService backup = new LocalDirectoryService();
        backup.openReplicatedStorage(new LocalDirectoryService.TestLogger(), "Domain1",
                                     replicationEnv(backupDir, primaryPort, backupPort), Boolean.FALSE, Boolean.FALSE);
        backup.getReplicatedDS();
        // The wait is bounded. If the primary has not finished by then, primaryDS[0] is still null
        // and the setElement below fails.
        primaryStart.join(30000);
        if (failure[0] != null)
        {
            throw failure[0];
        }
        // /e2 is set only after pairing, so the backup can have it only through replication.
        primaryDS[0].setElement(ElementFactory.createElement("/e2", "T", "105"), null);
        // Both sides are closed before the backup's storage is opened directly from disk.
        backup.close();
        primary.close();

        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", backupDir.getPath());
        IDirectoryService replica = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        try
        {
            // /e1 shows the backup took the primary's storage; /e2 shows a later change reached
            // it.
            assertNotNull(replica.getElement("/e1", false));
            assertNotNull(replica.getElement("/e2", false));
        }
        finally
        {
            replica.close();
        }
    }
}
