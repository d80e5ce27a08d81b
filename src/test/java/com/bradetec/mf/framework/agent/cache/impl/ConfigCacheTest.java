package com.bradetec.mf.framework.agent.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.cache.CacheIsLocked;
import com.bradetec.mf.framework.agent.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.agent.cache.IConfigCache;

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
        cache.setElementByLogicalName("/Containers/one", element("/containers/ct2", "ct2"));
        cache.setDSBackupVersion(new Long(42));
        try
        {
            ConfigCacheFactory.createCache(dir, "secret");
            fail("a cache in use opened twice");
        }
        catch (CacheIsLocked expected)
        {
        }
        cache.close();

        cache = ConfigCacheFactory.createCache(dir, "secret");
        try
        {
            IElement ct1 = cache.getCacheView().getElement("/containers/ct1");
            assertEquals("ct1", ct1.getAttributes().getAttribute("CONTAINER_NAME"));
            assertEquals("ct2", cache.getCacheView().getElementByLogicalName("/Containers/one").getAttributes().getAttribute("CONTAINER_NAME"));
            assertEquals("/Containers/one", cache.storageToLogical("/containers/ct2"));
            assertEquals(new Long(42), cache.getCacheView().getDSBackupVersion());
            assertNull(cache.getCacheView().getElement("/containers/none"));
        }
        finally
        {
            cache.close();
        }
    }
}
