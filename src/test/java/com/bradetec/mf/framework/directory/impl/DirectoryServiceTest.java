package com.bradetec.mf.framework.directory.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.IValidationDSContext;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.IValidator;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceValidationException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.util.HashMap;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The directory service opened through its factory on a folder: elements by storage name, the
 * logical name space, XML export and import, and the rules its changes obey (versions,
 * validators, whole transactions).
 */
public class DirectoryServiceTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private IDirectoryService open(String storageType) throws Exception
    {
        Hashtable env = new Hashtable();
        env.put("STORAGE_TYPE_ATTRIBUTE", storageType);
        env.put("HOST_DIRECTORY_ATTRIBUTE", m_tmp.getRoot().getPath());
        return new DirectoryServiceFactory(env).createDirectoryService("Domain1");
    }

    private static IDirElement element(String name, String value) throws Exception
    {
        IDirElement element = ElementFactory.createElement(name, "TEST_TYPE", "100");
        element.getAttributes().setStringAttribute("VALUE", value);
        return element;
    }

    @Test
    public void elementsByStorageNameOnFSStorage() throws Exception
    {
        IDirectoryService ds = open("FS_STORAGE");
        ds.createDirectory("/test");
        IDirElement created = element("/test/a", "one");
        INextVersionToken token = ds.setElement(created.doneUpdate(), null);
        // the client's copy moves on to the stored version
        IDirElement next = ((Element)created).getNextVersion(token);
        assertEquals(1, next.getIdentity().getVersion());

        IDirElement stored = ds.getElement("/test/a", true);
        stored.getAttributes().setStringAttribute("VALUE", "two");
        ds.setElement(stored.doneUpdate(), null);
        assertEquals(2, ds.getElement("/test/a", false).getIdentity().getVersion());

        ds.setElement(element("/test/b", "three").doneUpdate(), null);
        assertEquals(2, ds.listElements("/test").length);
        ds.deleteElement("/test/b", null);
        assertNull(ds.getElement("/test/b", false));
        ds.close();

        ds = open("FS_STORAGE");
        IDirElement reread = ds.getElement("/test/a", false);
        assertEquals("two", reread.getAttributes().getAttribute("VALUE"));
        assertEquals(2, reread.getIdentity().getVersion());
        assertEquals(1, ds.listElements("/test").length);
        ds.close();
    }

    @Test
    public void logicalNamesOnPSEStorage() throws Exception
    {
        IDirectoryService ds = open("PSE_STORAGE");
        ds.createFolder("/configs");
        ds.createFSElement((IDirElement)element("/configs/first", "one").doneUpdate());
        ds.rename("/configs/first", "/configs/renamed");
        HashMap[] entries = ds.listFSAll("/configs");
        assertEquals(1, entries.length);
        assertEquals("/configs/renamed", ((com.bradetec.mf.common.config.IElementIdentity)entries[0].get("_ELEMENT_IDENTITY")).getName());

        IDirElement forUpdate = ds.getFSElement("/configs/renamed", true);
        forUpdate.getAttributes().setStringAttribute("VALUE", "two");
        ds.updateFSElement((com.bradetec.mf.common.dirconfig.IDeltaDirElement)forUpdate.doneUpdate());
        ds.attachFSBlob(ds.getFSElement("/configs/renamed", false), "content".getBytes());
        String storageName = ds.logicalToStorage("/configs/renamed");
        ds.close();

        ds = open("PSE_STORAGE");
        assertEquals(storageName, ds.logicalToStorage("/configs/renamed"));
        assertEquals("/configs/renamed", ds.storageToLogical(storageName));
        IDirElement reread = ds.getFSElement("/configs/renamed", false);
        assertEquals("two", reread.getAttributes().getAttribute("VALUE"));
        assertEquals("content", new String(ds.getFSBlob("/configs/renamed", false).getBlobBytes()));
        ds.deleteFSElement("/configs/renamed");
        assertEquals(0, ds.listFSAll("/configs").length);
        assertNull(ds.getElement(storageName, false));
        ds.close();
    }

    @Test
    public void aTemplateUpdatedByLogicalNameMovesToItsNextVersion() throws Exception
    {
        IDirectoryService ds = open("PSE_STORAGE");
        ds.createFolder("/configs");
        ds.createFSElement((IDirElement)element("/configs/template", "one").doneUpdate());
        ds.subclassFSElement(ds.getFSElement("/configs/template", false), "/configs/sub");
        IDirElement template = ds.getFSElement("/configs/template", true);
        template.getAttributes().setStringAttribute("VALUE", "two");
        INextVersionToken token = ds.updateFSElement((com.bradetec.mf.common.dirconfig.IDeltaDirElement)template.doneUpdate());
        IDirElement next = ((Element)template).getNextVersion(token);
        assertEquals(ds.getFSElement("/configs/template", false).getIdentity().getVersion(), next.getIdentity().getVersion());
        ds.close();
    }

    /**
     * A whole element read earlier and stored again replaces the stored one: the blob and the
     * subclasses of a template stay, and a subclassed element stays in its template's list.
     */
    @Test
    public void aReplacedElementKeepsItsBlobAndItsSubclasses() throws Exception
    {
        IDirectoryService ds = open("PSE_STORAGE");
        ds.createFolder("/configs");
        ds.createFSElement((IDirElement)element("/configs/template", "one").doneUpdate());
        ds.subclassFSElement(ds.getFSElement("/configs/template", false), "/configs/sub");
        String template = ds.logicalToStorage("/configs/template");
        ds.attachBlob(ds.getElement(template, false), "content".getBytes(), null);
        IDirElement whole = ds.getElement(template, true);
        whole.getAttributes().setStringAttribute("VALUE", "two");
        ds.setElement(whole, null);
        assertEquals("content", new String(ds.getBlob(template, false).getBlobBytes()));
        assertEquals("two", ds.getFSElement("/configs/sub", false).getAttributes().getAttribute("VALUE"));

        ds.setElement(ds.getElement(ds.logicalToStorage("/configs/sub"), true), null);
        IDirElement next = ds.getElement(template, true);
        next.getAttributes().setStringAttribute("VALUE", "three");
        ds.setElement(next.doneUpdate(), null);
        assertEquals("three", ds.getFSElement("/configs/sub", false).getAttributes().getAttribute("VALUE"));
        ds.close();
    }

    @Test
    public void exportedDirectoryImportsIntoAnotherDomain() throws Exception
    {
        IDirectoryService ds = open("FS_STORAGE");
        ds.createDirectory("/test");
        ds.createDirectory("/test/sub");
        ds.setElement(element("/test/sub/a", "exported").doneUpdate(), null);
        String xml = ds.exportDirectoryToXML("/test");
        ds.close();

        Hashtable env = new Hashtable();
        env.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
        env.put("HOST_DIRECTORY_ATTRIBUTE", m_tmp.newFolder("other").getPath());
        IDirectoryService other = new DirectoryServiceFactory(env).createDirectoryService("Domain2");
        other.importFromXML(xml);
        assertEquals("exported", other.getElement("/test/sub/a", false).getAttributes().getAttribute("VALUE"));
        assertEquals(xml.replaceAll("Domain1", "Domain2"), other.exportDirectoryToXML("/test"));
        other.close();
    }

    /**
     * Refuses the TEST_TYPE elements whose VALUE is "bad".
     */
    public static class RefusingValidator implements IValidator
    {
        public String getReleaseVersion()
        {
            return "100";
        }

        public String[] getElementTypesValidated()
        {
            return new String[] { "TEST_TYPE" };
        }

        public void validate(IValidationDSContext dsContext, IValidationElementChange[] changes) throws Exception
        {
            for (int i = 0; i < changes.length; i++)
            {
                if (changes[i].getChangeType() == 0
                    && "bad".equals(((IDirElement)changes[i].getElement()).getAttributes().getAttribute("VALUE")))
                {
                    throw new Exception("bad value");
                }
            }
        }

        public void onCreate(ITriggerDSContext dsContext, IDirElement[] afterImages)
        {
        }

        public void onUpdate(ITriggerDSContext dsContext, IDirElement[] beforeImages, IDeltaElement[] afterImages)
        {
        }

        public void onDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages)
        {
        }
    }

    @Test
    public void changesAreRefusedWhole() throws Exception
    {
        IDirectoryService ds = open("PSE_STORAGE");
        ds.createDirectory("/test");
        ds.setElement(element("/test/a", "one").doneUpdate(), null);

        // a delta made on an old version
        IDirElement first = ds.getElement("/test/a", true);
        IDirElement second = ds.getElement("/test/a", true);
        first.getAttributes().setStringAttribute("VALUE", "two");
        ds.setElement(first.doneUpdate(), null);
        second.getAttributes().setStringAttribute("VALUE", "three");
        try
        {
            ds.setElement(second.doneUpdate(), null);
            fail("a stale delta was applied");
        }
        catch (VersionOutofSyncException expected)
        {
        }

        // a validator refuses the change: nothing of it stays
        IDirElement plugin = ElementFactory.createElement("/_MFLibrary/validators/refusing", "MF_VALIDATOR", "100");
        plugin.getAttributes().setStringAttribute("VALIDATION_CLASS", RefusingValidator.class.getName());
        plugin.getAttributes().setStringAttribute("RELEASE_VERSION", "100");
        ds.setElement(plugin.doneUpdate(), null);
        ds.newTriggerValidator();
        try
        {
            ds.setElements(new com.bradetec.mf.common.config.IBasicElement[] {
                element("/test/good", "fine").doneUpdate(), element("/test/bad", "bad").doneUpdate() }, null, null);
            fail("the validator did not refuse the change");
        }
        catch (DirectoryServiceValidationException expected)
        {
        }
        assertNull(ds.getElement("/test/good", false));

        // a transaction whose last action fails leaves no folder behind
        ds.createFolder("/logical");
        IDSTransaction transaction = ds.createTransaction();
        transaction.addCreateFolder("/logical/new");
        transaction.addDeleteElement("/logical/missing");
        try
        {
            ds.executeTransaction(transaction);
            fail("a transaction deleting a missing element ran");
        }
        catch (DirectoryServiceException expected)
        {
        }
        assertNull(ds.getMetaAttributes("/logical/new"));
        assertNotNull(ds.getMetaAttributes("/logical"));
        assertTrue(ds.getElement("/test/a", false).getIdentity().getVersion() == 2);
        ds.close();
    }

    /** A reserved type among the back-reference types is refused; the types set before stay. */
    @Test
    public void refusedBackReferenceTypesLeaveTheListAsItWas() throws Exception
    {
        IDirectoryService ds = open("PSE_STORAGE");
        ds.setBackReferenceTypes(new String[] { "TEST_TYPE" });
        try
        {
            ds.setBackReferenceTypes(new String[] { "OTHER_TYPE", "MF_AUTHENTICATION_USER" });
            fail("a reserved type was taken");
        }
        catch (DirectoryServiceException expected)
        {
        }
        assertEquals("[TEST_TYPE]", java.util.Arrays.asList(ds.getBackReferenceTypes()).toString());
        ds.close();
        ds = open("PSE_STORAGE");
        assertEquals("[TEST_TYPE]", java.util.Arrays.asList(ds.getBackReferenceTypes()).toString());
        ds.close();
    }

    /**
     * setElements as ConfigServer stores config types: the names to delete go first, so an element
     * can be replaced in one change; null entries stand for nothing.
     */
    @Test
    public void setElementsDeletesBeforeItSets() throws Exception
    {
        IDirectoryService ds = open("PSE_STORAGE");
        ds.createDirectory("/types");
        ds.setElement(element("/types/a", "old").doneUpdate(), null);
        ds.setElements(new com.bradetec.mf.common.config.IBasicElement[] {
            element("/types/a", "new").doneUpdate(), element("/types/b", "added").doneUpdate() },
            new String[] { "/types/a", null }, null);
        assertEquals("new", ds.getElement("/types/a", false).getAttributes().getAttribute("VALUE"));
        assertEquals("added", ds.getElement("/types/b", false).getAttributes().getAttribute("VALUE"));
        ds.close();
    }

    /**
     * The seeders delete /_MFSchema with the view in it: the logical name space starts again from
     * an empty view, which is stored with its next change.
     */
    @Test
    public void schemaFolderDeletedTheViewComesBack() throws Exception
    {
        IDirectoryService ds = open("PSE_STORAGE");
        ds.createFolder("/before");
        com.bradetec.mf.common.config.IElementIdentity[] schema = ds.listElements("/_MFSchema");
        for (int i = 0; i < schema.length; i++)
        {
            ds.deleteElement(schema[i].getName(), null);
        }
        ds.deleteDirectory("/_MFSchema");
        assertEquals(0, ds.listFolders("/").length);
        ds.createFolder("/after");
        ds.close();

        ds = open("PSE_STORAGE");
        HashMap[] folders = ds.listFolders("/");
        assertEquals(1, folders.length);
        assertEquals("/after", folders[0].get("_FOLDER_NAME"));
        ds.close();
    }
}
