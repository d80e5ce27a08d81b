/*
 * Stores one permission entry: a principal name and type, a scope mask and a permission mask. Both
 * setters reject negative values, and setPermissions also rejects a mask in which an allow bit and
 * the deny bit directly above it are both set; the constructors go through these setters, so new
 * objects obey the same rules. Serialization writes a count of named values and reads them back
 * into a map, tolerating missing or mistyped entries.
 */
package com.bradetec.mf.common.security.impl;

import com.bradetec.mf.common.security.IManagementPermission;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The principal type is serialized with the other fields, so it is restored on deserialization.
 */
public class ManagementPermission implements IManagementPermission, Serializable {

    private static final long   serialVersionUID = 8192287077613976467L;

    private static final short  m_serialVersion = 0;

    private String              m_principal;
    private short               m_principalType;
    private int                 m_scope;
    private int                 m_permissions;

    public ManagementPermission(String principal, short principalType) {
        // Starts with no scope and no permissions; both zeros pass the setter checks.
        this(principal, principalType, 0, 0);
    }

    public ManagementPermission(String principal, short principalType, int scope, int permissions) {

        m_principal = principal;
        m_principalType = principalType;
        setScope(scope);
        setPermissions(permissions);
    }

    public String getPrincipal() {
        return m_principal;
    }

    public short getPrincipalType() {
        return m_principalType;
    }

    public int getScope() {
        return m_scope;
    }

    /**
     * Final, so a subclass cannot replace the check that the constructor relies on.
     */
    public final void setScope(int scope) {
        if (scope < 0) {
            throw new IllegalArgumentException("Permission scope must be >= 0");
        }

        m_scope = scope;
    }



    public int getPermissions() {
        return m_permissions;
    }

    /**
     * Final for the same reason as setScope, since the constructor calls it.
     */
    public final void setPermissions(int permissions) {
        if (permissions < 0) {
            throw new IllegalArgumentException("Permissions value must be >= 0");
        }

        // check for conflicting allow and deny bits
        int testPermissions = permissions;
        int count = 0;

        // Walks the mask two bits per pass, with the low bit as the allow bit and the next as the
        // deny bit; count holds the allow bit's position, and the loop ends once the non-negative
        // mask has shifted down to 0.
        while (testPermissions > 0) {
            boolean allowBitSet = false, denyBitSet = false;
            // Shifting right and then left clears the lowest bit, so testPermissions - temp is 1
            // exactly when that bit is set.
            int temp = testPermissions >> 1 << 1;

            if (testPermissions - temp > 0) {
                allowBitSet = true;
            }

            testPermissions >>= 1;
            temp = testPermissions >> 1 << 1;

            if (testPermissions - temp > 0) {
                denyBitSet = true;
            }

            if (allowBitSet && denyBitSet) {
                // For example, 0x000C (allow write plus deny write) passes the first pair, reaches
                // count 2 on the second, and reports [4 + 8].
                throw new IllegalArgumentException("Permission value is invalid; it contains conflicting allow and deny bits [" +
                    (int)Math.pow(2, count) + " + " + (int)Math.pow(2, ++count) + "]");
            }

            testPermissions >>= 1;
            count += 2;
        }

        m_permissions = permissions;
    }

    // SERIALIZATION METHODS

    // format of serialized object: [versionID principal [principal-value] principalType [principalType-value] scope [scope-value] permissions [permissions-value]]

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Five pairs follow, the principal type among them.
        stream.writeInt(5);

        stream.writeUTF("serialVersion");
        stream.writeObject(new Short(m_serialVersion));
        stream.writeUTF("principal");
        stream.writeObject(m_principal);
        stream.writeUTF("principalType");
        stream.writeObject(new Short(m_principalType));
        stream.writeUTF("scope");
        stream.writeObject(new Integer(m_scope));
        stream.writeUTF("permissions");
        stream.writeObject(new Integer(m_permissions));
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        int numValues = stream.readInt();
        HashMap map = new HashMap(numValues);
        for (int i = 0; i < numValues; i++) {
            map.put(stream.readUTF(), stream.readObject());
        }
        // Fields are assigned directly rather than through the setters, so the sign and conflict
        // checks do not run on deserialized values.
        switch ((Short)map.get("serialVersion")) {
            default: // latest and above
                try { m_principal = (String)map.get("principal"); } catch (Exception e) {}
                // If principalType is absent, unboxing throws inside the try and the type stays 0,
                // the value of UNKNOWN_PRINCIPAL_TYPE.
                try { m_principalType = ((Short)map.get("principalType")).shortValue(); } catch (Exception e) {}
                try { m_scope = ((Integer)map.get("scope")).intValue(); } catch (Exception e) {}
                try { m_permissions = ((Integer)map.get("permissions")).intValue(); } catch (Exception e) {}
        }
    }    
}
