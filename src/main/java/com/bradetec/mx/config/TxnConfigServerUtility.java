package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryFileSystemService;

/**
 * A config server utility whose config server is transacted: changes made through it stay pending
 * until the server's commit (or are dropped by rollback).
 */
public class TxnConfigServerUtility extends ConfigServerUtility
{
    public TxnConfigServerUtility()
    {
        super();
    }

    protected IConfigServer createConfigServer(IDirectoryFileSystemService dfs, boolean filterAll) throws ConfigServiceException
    {
        // Each call opens a new transacted server on the given directory service, so its changes
        // wait for that server's commit.
        return ConfigServerFactory.connectTransactedConfigServer(dfs);
    }
}
