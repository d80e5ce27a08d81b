package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.util.LockFile;

import java.io.File;
import java.io.IOException;

/**
 * Keeps two launchers of one installation from installing the same launcher version at the same
 * time: the installer holds a lock file beside the version's directory while it copies.
 */
final class LauncherInstallManager
{
    /**
     * How long startInstall waits for another launcher that is installing the same version.
     */
    private static final long LOCK_WAIT_MILLIS = 60000;

    /**
     * The directory of the version being installed; its lock file sits beside it.
     */
    private File m_launcherDir;
    private LockFile m_lock;
    /**
     * True only between a successful lock and installDone.
     */
    private boolean m_locked;

    /**
     * @param sonicHome the installation directory
     * @param launcherDirName the launcher version's directory in it, e.g. "Launcher/10.0"
     */
    LauncherInstallManager(File sonicHome, String launcherDirName)
    {
        m_launcherDir = new File(sonicHome, launcherDirName);
    }

    /**
     * Takes the install lock, waiting while another launcher holds it.
     * @return true when this launcher installs; false when another one held the lock throughout
     *         the wait (and so installed the version)
     */
    boolean startInstall() throws IOException
    {
        // The lock file lives in the version directory's parent, so that parent must exist first.
        File parent = m_launcherDir.getAbsoluteFile().getParentFile();
        if (!parent.exists() && !parent.mkdirs())
        {
            throw new IOException("Could not create " + parent.getAbsolutePath());
        }
        // For "Launcher/10.0" the lock file is "Launcher/10.0.lock".
        m_lock = new LockFile(m_launcherDir.getAbsolutePath() + ".lock");
        // With one-second sleeps this allows about 60 attempts.
        long deadline = System.currentTimeMillis() + LOCK_WAIT_MILLIS;
        // The assignment keeps m_locked current, so installDone unlocks only a lock actually
        // taken.
        while (!(m_locked = m_lock.lock()))
        {
            if (System.currentTimeMillis() > deadline)
            {
                return false;
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // An interrupted wait counts as not having the lock.
                return false;
            }
        }
        return true;
    }

    /**
     * Releases the install lock, if this launcher holds it.
     */
    void installDone()
    {
        if (m_locked)
        {
            m_lock.unlock();
            m_locked = false;
        }
    }
}
