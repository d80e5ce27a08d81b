package com.bradetec.mf.framework;

import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.runtime.IRemoteExecResult;

import java.util.Properties;

/**
 * The host operations of a container (agent.HostManager): set up, launch and remove containers
 * on its host, move files, run commands.
 */
public interface IHostManager
{
    /**
     * Each operation below reports its outcome in the returned result object.
     */
    public IRemoteCallResult installLauncher(String targetSonicHome);

    public IRemoteCallResult setupContainer(String containerDSPath, Properties unconfiguredProps, String INIEncryptionPassword);

    public IRemoteCallResult setupContainer(Properties properties, String INIEncryptionPassword);

    public IRemoteCallResult setupContainer(String sonicHome, String launcherVersion, Properties properties, String INIEncryptionPassword);

    /**
     * deleteContent applies when the path names a directory.
     */
    public IRemoteCallResult deleteFiles(String pathOfdirectoryOrFile, Boolean deleteContent);

    public IRemoteCallResult launchContainer(String containerName, Boolean launchAsWindowsService);

    public IRemoteCallResult launchContainer(String sonicHome, String containerName, Boolean launchAsWindowsService);

    public IRemoteCallResult removeContainer(String containerName);

    public Properties getJVMProperties();

    /**
     * rewriteIfExists chooses whether an existing file at the destination is replaced.
     */
    public IRemoteCallResult bytesToFile(byte[] src, String destinationFilePath, Boolean rewriteIfExists);

    public IRemoteCallResult fileToBytes(String srcFilePath);

    public IRemoteCallResult downloadFileFromDS(String dsFilePath, String destinationFilePath, Boolean rewriteIfExists,
                                                Boolean expandZip);

    public IFileDescriptor[] listDirectory(String dirPath);

    /**
     * Parameters follow the order of Runtime.exec(cmdarray, envp, dir), with the working directory
     * given as a path string.
     */
    public IRemoteExecResult remoteExec(String[] cmdarray, String[] envp, String workDirPath, byte[] inputBytes);

    /**
     * includeLoopback chooses whether loopback names and addresses are in the result.
     */
    public String[] getAllHostnamesAndIPs(Boolean includeLoopback);
}
