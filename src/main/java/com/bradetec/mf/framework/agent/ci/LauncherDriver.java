package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.framework.agent.ContainerSetup;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Properties;

/**
 * The launcher of an installation: its "Launcher/<version>" directory and the containers set up in
 * the installation's containers directory.
 */
public final class LauncherDriver implements ILauncherDriver
{
    private File m_sonicHome;
    private String m_launcherVersion;

    /**
     * @param sonicHome the installation directory
     */
    public LauncherDriver(String sonicHome)
    {
        // Picks the highest launcher version already installed. The version stays null when there
        // is none.
        m_sonicHome = new File(sonicHome);
        initFromExistingInstall(null);
    }

    /**
     * Installs the launcher files of a container archive into the installation.
     */
    public void install(String dsBootFileJar) throws IOException
    {
        String version = new LauncherFilesInstaller().installLauncherFiles(dsBootFileJar, m_sonicHome.getAbsolutePath());
        // A null result keeps the version already chosen.
        if (version != null)
        {
            m_launcherVersion = version;
        }
    }

    /**
     * Takes the installed launcher: the highest version directory in the installation's Launcher
     * directory.
     */
    public void initFromExistingInstall(String containerName)
    {
        // list returns null when the Launcher directory is missing, and the loop then does
        // nothing.
        String[] versions = new File(m_sonicHome, "Launcher").list();
        // The version is reset first, so a rescan that finds no version directories clears it.
        m_launcherVersion = null;
        for (int i = 0; versions != null && i < versions.length; i++)
        {
            // Plain files in the Launcher directory are skipped.
            if (new File(new File(m_sonicHome, "Launcher"), versions[i]).isDirectory()
                && (m_launcherVersion == null || compareVersions(versions[i], m_launcherVersion) > 0))
            {
                m_launcherVersion = versions[i];
            }
        }
    }

    /**
     * Compares dot-separated parts from left to right. When both parts are all digits they compare
     * as numbers, so "10" is above "9", and BigInteger allows any length. Other parts, and numeric
     * ties such as "01" and "1", compare as text. If all shared parts are equal, more parts is
     * higher: "7.6.1" is above "7.6".
     */
    private static int compareVersions(String a, String b)
    {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < pa.length && i < pb.length; i++)
        {
            int c = 0;
            if (pa[i].matches("\\d+") && pb[i].matches("\\d+"))
            {
                c = new BigInteger(pa[i]).compareTo(new BigInteger(pb[i]));
            }
            if (c == 0)
            {
                c = pa[i].compareTo(pb[i]);
            }
            if (c != 0)
            {
                return c;
            }
        }
        return pa.length - pb.length;
    }

    public String getLauncherVersion()
    {
        return m_launcherVersion;
    }

    public File getLauncherDir()
    {
        return (m_launcherVersion == null) ? null : new File(new File(m_sonicHome, "Launcher"), m_launcherVersion);
    }

    /**
     * Sets up a container (see ContainerSetup) from the properties of its INI boot file.
     */
    public ILauncherContainerDriver setupContainer(Properties props) throws Exception
    {
        // Without an installed launcher this fails before any container files are set up.
        if (m_launcherVersion == null)
        {
            throw new Exception("No launcher is installed in \"" + m_sonicHome.getAbsolutePath() + '"');
        }
        File workingDir = ContainerSetup.setupContainer(getLauncherDir().getAbsolutePath(), props, null);
        return new LauncherContainerDriver(workingDir);
    }

    /**
     * @param containerName the container's working directory (which holds its container.ini)
     */
    public ILauncherContainerDriver getContainer(String containerName) throws IOException
    {
        // A relative name resolves against this JVM's working directory, and container.ini is read
        // when the driver is created.
        return new LauncherContainerDriver(new File(containerName));
    }
}
