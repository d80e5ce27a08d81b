package com.bradetec.mf.framework.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IPermissionsManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The directory service's global locks (leases) and the configure permission checks of its
 * logical operations.
 */
public class LockAndPermissionRulesTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Each permission call other than isPermissionsCheckingEnabled is recorded as "<args[3]>
     * <args[1]>", for example "4 /f/".
     */
    private final ArrayList m_checks = new ArrayList();
    private boolean m_checkingEnabled = true;

    /** A container context whose permissions manager records the checks asked of it. */
    private IFrameworkComponentContext context()
    {
        final IPermissionsManager permissions = (IPermissionsManager)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {IPermissionsManager.class}, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("isPermissionsCheckingEnabled"))
                    {
                        return Boolean.valueOf(m_checkingEnabled);
                    }
                    m_checks.add(args[3] + " " + args[1]);
                    return null;
                }
            });
        return (IFrameworkComponentContext)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {IFrameworkComponentContext.class, IComponent.class}, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    // Every other context method returns null.
                    return method.getName().equals("getPermissionsManager") ? permissions
                         : method.getName().equals("getTraceMask") ? new Integer(0) : null;
                }
            });
    }

    @Test
    public void aLeaseIsHeldByOneKeyUntilItRunsOut() throws Exception
    {
        IFrameworkComponentContext context = context();
        DistributedLockManager locks = new DistributedLockManager((IComponent)context, context);
        // vm1 holds the lease, so vm2 is refused, while the holder may renew it with 1 ms.
        assertTrue(locks.leaseLock("AM", "vm1", 60000));
        assertFalse(locks.leaseLock("AM", "vm2", 60000));
        assertTrue(locks.leaseLock("AM", "vm1", 1));
        try
        {
            locks.releaseLock("AM", "vm2");
            fail("a lock was released by a key that does not hold it");
        }
        catch (MFException expected)
        {
        }
        // Sleeps past the 1 ms renewal.
        Thread.sleep(5);
        // the renewed lease ran out: another key takes the lock
        assertTrue(locks.leaseLock("AM", "vm2", 60000));
        locks.releaseLock("AM", "vm2");
        assertTrue(locks.leaseLock("AM", "vm1", 60000));
    }

    @Test
    public void logicalOperationsAreCheckedOnTheirFolders() throws Exception
    {
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", m_tmp.getRoot().getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        try
        {
            ds.createFolder("/f");
            SharedPermissionChecks checks = new SharedPermissionChecks(context(), ds);
            checks.createFolderCheck("/f/g", false);
            checks.deleteFolderCheck("/f");
            checks.renameCheck("/f", "/h/f");
            checks.createFSElementsCheck(new IDirElement[] {ElementFactory.createElement("/f/e", "T", "1")});
            checks.cloneFSElementCheck("/f/e", "/g/e");
            checks.detachFSBlobCheck("/f/e");
            checks.setMetaAttributesCheck("/_MFContext/x");
            // There are 8 checks: rename and clone each ask two, folder paths end in "/", and
            // setMetaAttributesCheck on /_MFContext/x adds none.
            assertEquals("[4 /f/, 16 /f/, 16 /f/, 4 /h/, 4 /f/, 1 /f/e, 4 /g/, 16 /f/e]", m_checks.toString());

            m_checkingEnabled = false;
            checks.updateFSElementCheck("/f/e");
            // With checking disabled, the update check records nothing and the count stays 8.
            assertEquals(8, m_checks.size());
        }
        finally
        {
            ds.close();
        }
    }
}
