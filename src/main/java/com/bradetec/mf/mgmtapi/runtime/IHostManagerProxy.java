/*
 * Declares the remote operations offered by one host manager: moving files between the host and DS
 * paths, listing a directory, installing a launcher, setting up, launching and removing
 * containers, running a command, and lifecycle control. MFProxyFactory.createHostManagerProxy
 * returns an implementation bound to a connector and an ObjectName.
 */
package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.runtime.IRemoteExecResult;

import java.util.Properties;

public interface IHostManagerProxy
{
// methods
    public Properties getJVMProperties();
    
    public IRemoteCallResult downloadFileFromDS(String sDSPath, String sLocalPath,
                                                boolean bOverwriteLocal, boolean bCreatePathIfNeeded);
    public IRemoteCallResult putFiles(String sLocalFilePath, String sTargetPath,
                                      boolean bRecurseSubFolders);
    public IFileDescriptor[] listDirectory(String sTargetPath);
    public IRemoteCallResult installLauncher(String sLauncherPath);
    public IRemoteCallResult setupContainer(Properties properties, String sContainerName);
    /**
     * The three setupContainer overloads pick the target in different ways: by container name, by
     * configuration ID plus hostname, or by one reference string. The last two also carry initial
     * content as a string.
     */
    public IRemoteCallResult setupContainer(String configID, String hostname, Properties properties, 
                                            String sInitialContent);
    public IRemoteCallResult setupContainer(String sRef, Properties properties, String sInitContent);
    public IRemoteCallResult launchContainer(String name, boolean bClean);
    public IRemoteCallResult launchContainer(String name, String containerID, boolean bCleanLaunch);
    public IRemoteCallResult removeContainer(String containerID);
    /**
     * Command, environment and working directory are separate arrays or strings, with raw input
     * bytes beside them. This is the only operation here that returns an IRemoteExecResult rather
     * than an IRemoteCallResult.
     */
    public IRemoteExecResult remoteExec(String[] aCommand, 
            String[] aEnviron, String sWorkingDir, byte[] inputBytes);
    public IRemoteCallResult getFiles(String sDSPathList, String sHostTargetPath, boolean bRecurse);
    public IRemoteCallResult deleteFiles(String sDSPathList, boolean bRecurse);
    public String[] getAllHostnamesAndIPs(boolean bReportLoopback);

    public void reload();
    public void start();
    public void stop();
}
