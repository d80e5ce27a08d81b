package com.bradetec.mf.dstriggers;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The framework's delete trigger in the directory service engine, registered as the domain
 * registers it (an MF_VALIDATOR under /_MFLibrary/validators).
 */
public class DeleteTriggerTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private IDirectoryService m_ds;

    @Before
    public void openDomain() throws Exception
    {
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", m_tmp.getRoot().getPath());
        m_ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        m_ds.createDirectory("/_MFLibrary");
        m_ds.createDirectory("/_MFLibrary/validators");
        // The trigger element names DeleteTrigger as its VALIDATION_CLASS. It is stored before
        // newTriggerValidator is called, so it is registered for the deletes below.
        IDirElement trigger = ElementFactory.createElement("/_MFLibrary/validators/MF_100_3.1", "MF_VALIDATOR", "100");
        trigger.getAttributes().setStringAttribute("VALIDATION_CLASS", DeleteTrigger.class.getName());
        trigger.getAttributes().setStringAttribute("RELEASE_VERSION", "107");
        m_ds.setElement(trigger.doneUpdate(), null);
        m_ds.newTriggerValidator();
    }

    @After
    public void closeDomain() throws Exception
    {
        m_ds.close();
    }

    private void create(IDirElement element) throws Exception
    {
        m_ds.setElement(element.doneUpdate(), null);
    }

    private void assertRefused(String name, String message) throws Exception
    {
        try
        {
            // A refusal arrives as a DirectoryServiceException whose message must contain the
            // expected text; a delete that succeeds fails the test.
            m_ds.deleteElement(name, null);
            fail(name + " was deleted");
        }
        catch (DirectoryServiceException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf(message) >= 0);
        }
    }

    /** An authentication domain a broker uses is not deleted; once the broker lets go of it, it is. */
    @Test
    public void referencedAuthenticationDomainIsKeptUntilFree() throws Exception
    {
        m_ds.createDirectory("/authentication");
        IDirElement authDomain = ElementFactory.createElement("/authentication/d1", "MF_AUTHENTICATION_DOMAIN", "107");
        authDomain.getAttributes().setStringAttribute("DOMAIN_NAME", "Sales");
        create(authDomain);
        // the broker's folders that a domain holds
        m_ds.createDirectory("/mq");
        m_ds.createDirectory("/mq/brokers");
        m_ds.createDirectory("/policies");
        IDirElement broker = ElementFactory.createElement("/mq/brokers/b1", "MQ_BROKER", "107");
        broker.getAttributes().setStringAttribute("BROKER_NAME", "b1");
        // The broker holds a reference to the authentication domain inside
        // CONFIG_ELEMENT_REFERENCES, and this reference is what blocks the delete.
        IAttributeSet refs = broker.getAttributes().createAttributeSet("CONFIG_ELEMENT_REFERENCES");
        refs.setReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF", new Reference("/authentication/d1"));
        create(broker);

        // The message names the domain by its DOMAIN_NAME (Sales) and the broker by its
        // BROKER_NAME (b1), not by their storage paths.
        assertRefused("/authentication/d1", "Cannot delete Sales - used by broker b1");

        // The broker is fetched with true, its reference removed and the element written back;
        // only after that may the domain be deleted.
        IDirElement freed = m_ds.getElement("/mq/brokers/b1", true);
        ((IAttributeSet)freed.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES")).deleteAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
        m_ds.setElement(freed.doneUpdate(), null);
        m_ds.deleteElement("/authentication/d1", null);
        // Read with false, a deleted element comes back as null.
        assertNull(m_ds.getElement("/authentication/d1", false));
    }

    /** The Administrator user and the Administrators group stay, other users go. */
    @Test
    public void administratorsAreNotDeleted() throws Exception
    {
        m_ds.createDirectory("/security");
        IDirElement admin = ElementFactory.createElement("/security/admin", "MF_AUTHENTICATION_USER", "107");
        admin.getAttributes().setStringAttribute("USER_NAME", "Administrator");
        create(admin);
        IDirElement group = ElementFactory.createElement("/security/admins", "MF_AUTHENTICATION_GROUP", "107");
        group.getAttributes().setStringAttribute("GROUP_NAME", "Administrators");
        create(group);
        IDirElement user = ElementFactory.createElement("/security/u1", "MF_AUTHENTICATION_USER", "107");
        user.getAttributes().setStringAttribute("USER_NAME", "u1");
        create(user);

        // The Administrator user and the Administrators group are recognised by their USER_NAME
        // and GROUP_NAME values, not by their storage names.
        assertRefused("/security/admin", "Failed to delete user \"Administrator\"");
        assertRefused("/security/admins", "Failed to delete \"Administrators\" group");
        // An ordinary user is deleted without objection.
        m_ds.deleteElement("/security/u1", null);
        assertNull(m_ds.getElement("/security/u1", false));
    }

    private static IValidationElementChange delete(final IDirElement beforeImage)
    {
        return new IValidationElementChange()
        {
            // Change type 2 is the delete the trigger checks, and the element and its before image
            // are the same object.
            public int getChangeType() { return 2; }
            public IBasicElement getElement() { return beforeImage; }
            public IElement getBeforeImage() { return beforeImage; }
            public boolean skipValidation() { return false; }
        };
    }

    /** A delete with no before image in the batch does not let a later delete of the Administrator through. */
    @Test
    public void deleteAfterOneWithoutBeforeImageIsChecked() throws Exception
    {
        IDirElement admin = ElementFactory.createElement("/security/admin", "MF_AUTHENTICATION_USER", "107");
        admin.getAttributes().setStringAttribute("USER_NAME", "Administrator");
        try
        {
            // The trigger is called directly, with null for the service. The first change has no
            // before image, and validation must still reach the second change and refuse the
            // Administrator.
            new DeleteTrigger().validate(null, new IValidationElementChange[] { delete(null), delete(admin) });
            fail("the Administrator was deleted");
        }
        catch (DirectoryServiceException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Failed to delete user \"Administrator\"") >= 0);
        }
    }
}
