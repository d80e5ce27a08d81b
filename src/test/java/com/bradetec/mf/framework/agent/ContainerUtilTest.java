package com.bradetec.mf.framework.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Boot files as the container writes them (encrypted ds.xml) and the tools read them back, the
 * retained cache password, container.ini lines and the timeout test the container's retries rest
 * on.
 */
public class ContainerUtilTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private static String dsBootXML() throws Exception
    {
        IDirElement ds = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        IAttributeSet attrs = ds.getAttributes();
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("HOST_DIRECTORY", "/tmp/dshost");
        attrs.createAttributeSet("FILE_SYSTEM_STORAGE").setStringAttribute("PASSWORD", "");
        return ElementBuilder.exportElement(ds, "Domain1");
    }

    @Test
    public void readsEncryptedBootFileBack() throws Exception
    {
        File dsXml = new File(m_tmp.getRoot(), "ds.xml");
        // The file is written encrypted with "secret", and reading it back takes the same
        // password.
        ContainerUtil.encryptAndStore(dsBootXML(), dsXml.getPath(), "secret");

        IDirElement ds = ContainerUtil.importConfiguration(dsXml, "secret", "MF_DIRECTORY_SERVICE");
        assertEquals("/directoryService/ds", ds.getIdentity().getName());
        assertEquals("/tmp/dshost", ds.getAttributes().getAttribute("HOST_DIRECTORY"));
        // Asking for another element type returns null rather than throwing.
        assertNull(ContainerUtil.importConfiguration(dsXml, "secret", "MF_BACKUP_DIRECTORY_SERVICE"));
        try
        {
            // Reading the encrypted file without a password must fail, with any exception.
            ContainerUtil.importConfiguration(dsXml, null);
            fail("an encrypted boot file was read as plain XML");
        }
        catch (Exception expected)
        {
        }

        // Stored with a null password, the file reads back both with no password and with one, and
        // each read yields one configuration.
        ContainerUtil.encryptAndStore(dsBootXML(), dsXml.getPath(), null);
        assertEquals(1, ContainerUtil.importConfigurations(dsXml, null).length);
        assertEquals(1, ContainerUtil.importConfigurations(dsXml, "secret").length);
    }

    @Test
    public void cachePasswordIsRetainedOnceAndIniValuesKeepBackslashes() throws Exception
    {
        File cacheDir = new File(m_tmp.getRoot(), "container.cache");
        ContainerUtil.storeCachePassword(cacheDir, "cachePwd");
        // With true the retained password is returned once; a second read gives null.
        assertEquals("cachePwd", ContainerUtil.retrieveCachePassword(cacheDir, true));
        assertNull(ContainerUtil.retrieveCachePassword(cacheDir, true));

        // Unlike Properties.load, backslashes are kept as written, not read as escapes. The
        // comment and blank lines are skipped and blanks around "=" trimmed, leaving two entries.
        Properties ini = ContainerUtil.readProperties(new ByteArrayInputStream(
            "# container.ini\nCACHE_DIRECTORY=C:\\mf\\cache\n\nDOMAIN_NAME = Domain1\n".getBytes()));
        assertEquals("C:\\mf\\cache", ini.getProperty("CACHE_DIRECTORY"));
        assertEquals("Domain1", ini.getProperty("DOMAIN_NAME"));
        assertEquals(2, ini.size());
    }

    @Test
    public void findsTimeoutsThroughLinkedExceptions() throws Exception
    {
        MFException outer = new MFException("request failed");
        MFRuntimeException middle = new MFRuntimeException("invoke failed");
        // The timeout sits two levels down and is reached through setLinkedException links.
        middle.setLinkedException(new InvokeTimeoutException("no reply"));
        outer.setLinkedException(middle);
        assertTrue(ContainerUtil.isCausedByTimeout(outer));
        // An ordinary Java cause chain is followed as well.
        assertTrue(ContainerUtil.isCausedByTimeout(new Exception("wrapped", new InvokeTimeoutException("no reply"))));
        assertFalse(ContainerUtil.isCausedByTimeout(new MFRuntimeException("other")));
        // null gives false, not an exception.
        assertFalse(ContainerUtil.isCausedByTimeout(null));
    }
}
