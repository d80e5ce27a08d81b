package com.bradetec.mf.common.config.upgrade;

import static org.junit.Assert.assertEquals;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The upgrade's dependency walk on a domain opened from its ds.xml: a container holding a broker,
 * which leads back to the container, ends with the two of them; the other container stays out.
 */
public class ConfigurationDependenciesTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * With a null component the COMPONENTS set stays empty. Otherwise it holds one component, br1,
     * referring to the given element.
     */
    private static IDirElement container(String name, String component) throws Exception
    {
        IDirElement container = ElementFactory.createElement(name, "MF_CONTAINER", "104");
        IAttributeSet components = container.getAttributes().createAttributeSet("COMPONENTS");
        if (component != null)
        {
            components.createAttributeSet("br1").setReferenceAttribute("CONFIG_REF", new Reference(component));
        }
        return container;
    }

    @Test
    public void containerWithABrokerEndsWithBoth() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        ds.createFolder("/Brokers");
        ds.createFolder("/Containers");
        IDirElement broker = ElementFactory.createElement("/Brokers/br1", "MQ_BROKER", "104");
        // The broker's CONFIG_ELEMENT_REFERENCES set is empty, so the walk reaches it only through
        // the container's CONFIG_REF.
        broker.getAttributes().createAttributeSet("CONFIG_ELEMENT_REFERENCES");
        ds.createFSElement(broker);
        ds.createFSElement(container("/Containers/ct1", "/Brokers/br1"));
        // ct2 has no components and is not reachable from ct1, so it must not appear in the
        // result.
        ds.createFSElement(container("/Containers/ct2", null));
        ds.close();

        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "104");
        IAttributeSet attrs = dsBoot.getAttributes();
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        attrs.createAttributeSet("FILE_SYSTEM_STORAGE");
        File dsXml = new File(m_tmp.getRoot(), "ds.xml");
        FileWriter w = new FileWriter(dsXml);
        w.write(ElementBuilder.exportElement(dsBoot, "Domain1"));
        w.close();

        // The upgrade's own DirectoryService, opened from ds.xml only after the store built above
        // has been closed.
        DirectoryService upgradeDS = new DirectoryService(dsXml.getPath());
        try
        {
            IDirectoryFileSystemService fs = upgradeDS.getFileSystemService();
            HashMap dependencies = new ConfigurationDependencies(fs).findConfigDependencies("/Containers/ct1");
            // Two entries, ct1 and br1. ct1 maps to its broker's identity paired with "LOCAL".
            assertEquals(2, dependencies.size());
            assertEquals(Arrays.asList(new Object[] { fs.getFSIdentity("/Brokers/br1"), "LOCAL" }),
                         dependencies.get(fs.getFSIdentity("/Containers/ct1")));
        }
        finally
        {
            // Closed in finally, so a failed assertion does not leave the store open for the next
            // test.
            upgradeDS.closeDS();
        }
    }
}
