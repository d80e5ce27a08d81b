package com.bradetec.mf.framework.agent.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.cache.CacheIsLocked;
import com.bradetec.mf.framework.agent.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A container's configuration cache reads back, after it is closed and opened again, what it
 * stored: elements with their attributes, logical names, the directory service backup version;
 * a cache in use is locked against a second container.
 */
public class ConfigCacheTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private static IDirElement element(String name, String value) throws Exception
    {
        IDirElement element = ElementFactory.createElement(name, "MF_CONTAINER", "105");
        element.getAttributes().setStringAttribute("CONTAINER_NAME", value);
        return element;
    }

    @Test
    public void readsBackWhatItStoredAfterReopen() throws Exception
    {
        String dir = m_tmp.newFolder("cache").getPath();
        IConfigCache cache = ConfigCacheFactory.createCache(dir, "secret");
        cache.setElement(element("/containers/ct1", "ct1"));
        // An element stored under a logical name can be read back by that name, and its storage
        // name maps back to it.
        cache.setElementByLogicalName("/Containers/one", element("/containers/ct2", "ct2"));
        cache.setDSBackupVersion(new Long(42));
        try
        {
            // A second open of the same directory while the first is still open throws
            // CacheIsLocked.
            ConfigCacheFactory.createCache(dir, "secret");
            fail("a cache in use opened twice");
        }
        catch (CacheIsLocked expected)
        {
        }
        // Closing releases the lock, so the reopen below succeeds.
        cache.close();

        cache = ConfigCacheFactory.createCache(dir, "secret");
        try
        {
            IElement ct1 = cache.getCacheView().getElement("/containers/ct1");
            assertEquals("ct1", ct1.getAttributes().getAttribute("CONTAINER_NAME"));
            assertEquals("ct2", cache.getCacheView().getElementByLogicalName("/Containers/one").getAttributes().getAttribute("CONTAINER_NAME"));
            assertEquals("/Containers/one", cache.storageToLogical("/containers/ct2"));
            assertEquals(new Long(42), cache.getCacheView().getDSBackupVersion());
            // An unknown name gives null, not an exception.
            assertNull(cache.getCacheView().getElement("/containers/none"));
        }
        finally
        {
            cache.close();
        }
    }
    @Test
    public void aResetLeavesTheCacheOfARunningContainer() throws Exception
    {
        String dir = m_tmp.newFolder("cache").getPath();
        IConfigCache cache = ConfigCacheFactory.createCache(dir, "secret");
        try
        {
            cache.setElement(element("/containers/ct1", "ct1"));
            try
            {
                // A reset of a locked directory throws CacheIsLocked and must keep the contents,
                // both in the open cache and after a reopen.
                ConfigCacheFactory.createNewCache(dir, "secret");
                fail("a cache in use reset");
            }
            catch (CacheIsLocked expected)
            {
            }
            assertEquals("ct1", cache.getCacheView().getElement("/containers/ct1").getAttributes().getAttribute("CONTAINER_NAME"));
        }
        finally
        {
            cache.close();
        }
        cache = ConfigCacheFactory.createCache(dir, "secret");
        try
        {
            assertEquals("ct1", cache.getCacheView().getElement("/containers/ct1").getAttributes().getAttribute("CONTAINER_NAME"));
        }
        finally
        {
            cache.close();
        }
    }

    /**
     * The timeout makes a close that hangs after the failed write fail the test.
     */
    @Test(timeout = 20000)
    public void aFailedContentWriteIsReportedAndTheCacheStillCloses() throws Exception
    {
        File dir = m_tmp.newFolder("cache");
        IConfigCache cache = ConfigCacheFactory.createCache(dir.getPath(), "secret");
        File content = new File(dir, "cache_content");
        // Replacing cache_content with a directory makes the next background write fail.
        content.delete();
        assertTrue(content.mkdir()); // the content file cannot be written
        cache.setElement(element("/containers/ct1", "ct1"));
        // The failure is not thrown by this update; it is reported by the next setElement as
        // PersistentCacheException.
        Thread.sleep(3000); // the background writer runs about a second after the last update
        try
        {
            cache.setElement(element("/containers/ct2", "ct2"));
            fail("the failed write was not reported");
        }
        catch (PersistentCacheException expected)
        {
        }
        // Close must still return after the failed write, and it leaves the .lock file in place.
        cache.close();
        assertTrue("the cache is marked corrupt", new File(dir, ".lock").exists());
    }
}
