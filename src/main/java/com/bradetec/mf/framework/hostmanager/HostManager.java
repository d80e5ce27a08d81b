package com.bradetec.mf.framework.hostmanager;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IHostManager;

import java.util.Properties;

/**
 * The HOST MANAGER component: gives management clients the host operations of its container
 * (setting up, launching and removing containers, the host's files and processes), handing them
 * on to the container's host manager.
 */
public final class HostManager extends AbstractFrameworkComponent implements IHostManager
{
    /**
     * Set in init from the container, and every operation below delegates to it, so any call made
     * before init throws NullPointerException.
     */
    private IHostManager m_hostManager;

    public void init(IComponentContext context)
    {
        super.init(context);
        m_hostManager = m_container.getHostManager();
    }

    public IRemoteCallResult installLauncher(String targetSonicHome)
    {
        return m_hostManager.installLauncher(targetSonicHome);
    }

    /**
     * The three setupContainer overloads differ only in which values reach the container's host
     * manager; each passes its arguments on unchanged, including the encryption password.
     */
    public IRemoteCallResult setupContainer(String containerDSPath, Properties unconfiguredProps, String INIEncryptionPassword)
    {
        return m_hostManager.setupContainer(containerDSPath, unconfiguredProps, INIEncryptionPassword);
    }

    public IRemoteCallResult setupContainer(Properties properties, String INIEncryptionPassword)
    {
        return m_hostManager.setupContainer(properties, INIEncryptionPassword);
    }

    public IRemoteCallResult setupContainer(String sonicHome, String launcherVersion, Properties properties, String INIEncryptionPassword)
    {
        return m_hostManager.setupContainer(sonicHome, launcherVersion, properties, INIEncryptionPassword);
    }

    public IRemoteCallResult deleteFiles(String pathOfdirectoryOrFile, Boolean deleteContent)
    {
        return m_hostManager.deleteFiles(pathOfdirectoryOrFile, deleteContent);
    }

    public IRemoteCallResult launchContainer(String containerName, Boolean launchAsWindowsService)
    {
        return m_hostManager.launchContainer(containerName, launchAsWindowsService);
    }

    public IRemoteCallResult launchContainer(String sonicHome, String containerName, Boolean launchAsWindowsService)
    {
        return m_hostManager.launchContainer(sonicHome, containerName, launchAsWindowsService);
    }

    public IRemoteCallResult removeContainer(String containerName)
    {
        return m_hostManager.removeContainer(containerName);
    }

    public Properties getJVMProperties()
    {
        return m_hostManager.getJVMProperties();
    }

    /**
     * Content, destination path and overwrite flag go through as given; this class adds no check
     * on size, path or existing files.
     */
    public IRemoteCallResult bytesToFile(byte[] src, String destinationFilePath, Boolean rewriteIfExists)
    {
        return m_hostManager.bytesToFile(src, destinationFilePath, rewriteIfExists);
    }

    public IRemoteCallResult fileToBytes(String srcFilePath)
    {
        return m_hostManager.fileToBytes(srcFilePath);
    }

    public IRemoteCallResult downloadFileFromDS(String dsFilePath, String destinationFilePath, Boolean rewriteIfExists,
                                                Boolean expandZip)
    {
        return m_hostManager.downloadFileFromDS(dsFilePath, destinationFilePath, rewriteIfExists, expandZip);
    }

    public IFileDescriptor[] listDirectory(String dirPath)
    {
        return m_hostManager.listDirectory(dirPath);
    }

    /**
     * Command array, environment, working directory and input bytes are handed over as given, and
     * the result object is returned unchanged.
     */
    public IRemoteExecResult remoteExec(String[] cmdarray, String[] envp, String workDirPath, byte[] inputBytes)
    {
        return m_hostManager.remoteExec(cmdarray, envp, workDirPath, inputBytes);
    }

    public String[] getAllHostnamesAndIPs(Boolean includeLoopback)
    {
        return m_hostManager.getAllHostnamesAndIPs(includeLoopback);
    }
}
