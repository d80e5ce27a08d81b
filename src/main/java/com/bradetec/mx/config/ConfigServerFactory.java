package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.TxnConfigServer;

/**
 * Creates config servers over a directory service connection.
 */
public class ConfigServerFactory
{
    /**
     * @param writeable true to load elements for update
     * @param listen    true to follow the changes the directory service notifies
     */
    public static IConfigServer connectConfigServer(IDirectoryFileSystemService ds, boolean writeable, boolean listen)
        throws ConfigServiceException
    {
        // Each call builds a new server over ds; any ConfigServiceException here comes from that
        // construction.
        return new ConfigServer(ds, writeable, listen);
    }

    /**
     * A server that loads elements for update when writeable is true and follows the directory's changes.
     */
    public static IConfigServer connectConfigServer(IDirectoryFileSystemService ds, boolean writeable)
        throws ConfigServiceException
    {
        return new ConfigServer(ds, writeable);
    }

    /**
     * A server that keeps its changes in a transaction until commit.
     */
    public static IConfigServer connectTransactedConfigServer(IDirectoryFileSystemService ds)
        throws ConfigServiceException
    {
        // Unlike the other two methods, no writeable or listen flag is passed here.
        return new TxnConfigServer(ds);
    }
}
