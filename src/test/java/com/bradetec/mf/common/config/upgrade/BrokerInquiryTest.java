package com.bradetec.mf.common.config.upgrade;

import static org.junit.Assert.assertEquals;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The broker inquiry of the upgrade reads, from a directory service opened from its ds.xml, whether
 * a container holds a broker, clustered or on an external database.
 */
public class BrokerInquiryTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void reportsTheContainersBroker() throws Exception
    {
        // The store lives under this host directory. The same path goes into ds.xml below, so the
        // inquiry opens this very store.
        File hostDir = m_tmp.newFolder("dshost");
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        // The domain name must match DOMAIN_NAME in the ds.xml written below.
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        ds.createFolder("/Brokers");
        ds.createFolder("/Containers");
        IDirElement broker = ElementFactory.createElement("/Brokers/br1", "MQ_BROKER", "105");
        // The cluster reference and the Embedded store type set up the expected
        // BROKER_IN_CLUSTER=true and EXTERNAL_DB=false.
        broker.getAttributes().createAttributeSet("CONFIG_ELEMENT_REFERENCES")
              .setReferenceAttribute("CLUSTER_CONFIG_ELEMENT_REF", new Reference("/Clusters/c1"));
        broker.getAttributes().createAttributeSet("BROKER_DATABASE_PARAMETERS").setStringAttribute("DATABASE_STORE_TYPE", "Embedded");
        ds.createFSElement(broker);
        IDirElement container = ElementFactory.createElement("/Containers/ct1", "MF_CONTAINER", "105");
        // The container reaches its broker through COMPONENTS, then the component set, then
        // CONFIG_REF. That reference is what HAS_BROKER reports.
        container.getAttributes().createAttributeSet("COMPONENTS").createAttributeSet("br1")
                 .setReferenceAttribute("CONFIG_REF", new Reference("/Brokers/br1"));
        ds.createFSElement(container);
        // Closed before the inquiry opens the same store from ds.xml.
        ds.close();

        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        IAttributeSet attrs = dsBoot.getAttributes();
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        attrs.createAttributeSet("FILE_SYSTEM_STORAGE");
        File dsXml = new File(m_tmp.getRoot(), "ds.xml");
        FileWriter w = new FileWriter(dsXml);
        w.write(ElementBuilder.exportElement(dsBoot, "Domain1"));
        w.close();

        File out = new File(m_tmp.getRoot(), "BrokerInquiry.txt");
        BrokerInquiry.main(new String[] { "/Containers/ct1", "-dsxml", dsXml.getPath(), "-file", out.getPath() });

        // Reads the whole report. Each expected line ends with the platform line separator, not a
        // fixed "\n".
        byte[] bytes = new byte[(int)out.length()];
        FileInputStream in = new FileInputStream(out);
        in.read(bytes);
        in.close();
        String nl = System.getProperty("line.separator");
        assertEquals("HAS_BROKER=/Brokers/br1" + nl + "BROKER_IN_CLUSTER=true" + nl + "EXTERNAL_DB=false" + nl, new String(bytes));
    }
}
