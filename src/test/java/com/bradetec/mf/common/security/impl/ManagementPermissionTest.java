package com.bradetec.mf.common.security.impl;

import static org.junit.Assert.assertEquals;

import com.bradetec.mf.common.security.IManagementPermission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Permissions as the directory service hands them to a client: serialized.
 */
public class ManagementPermissionTest
{
    /**
     * The permission goes through an in-memory serialization round trip, as a client receives it;
     * the principal type must survive along with the name.
     */
    @Test
    public void aGroupPermissionStaysAGroupPermissionWhenSerialized() throws Exception
    {
        ManagementPermission permission = new ManagementPermission("Administrators",
            IManagementPermission.GROUP_PRINCIPAL_TYPE, 0, 0);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(permission);
        out.close();
        // The copy is read back as the interface, so the checks go through what a client sees.
        IManagementPermission copy = (IManagementPermission)
            new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("Administrators", copy.getPrincipal());
        assertEquals(IManagementPermission.GROUP_PRINCIPAL_TYPE, copy.getPrincipalType());
    }
}
