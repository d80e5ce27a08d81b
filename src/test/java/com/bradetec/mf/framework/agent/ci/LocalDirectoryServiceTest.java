package com.bradetec.mf.framework.agent.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.File;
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
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        LocalDirectoryService local = new LocalDirectoryService();
        IDirectoryAdminService ds = local.getDS(new LocalDirectoryService.TestLogger(), "Domain1", env);
        ds.setElement(ElementFactory.createElement("/e1", "T", "105"), null);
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
}
