package com.bradetec.mf.common.security.impl;

import com.bradetec.mf.common.security.IManagementPermission;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Basic implementation of IManagementPermission.
 */
public class ManagementPermission implements IManagementPermission, Serializable {

    //
    // private data
    //
    
    private static final long serialVersionUID = 8192287077613976467L;
    
    /**
     * Version tag written into the stream by writeObject; readObject treats every value, known or
     * not, like version 0.
     */
    private static final short m_serialVersion = 0;
    
    private String m_principal;
    private short m_principalType;
    private int m_scope;
    private int m_permissions;
    

    /**
     * Constructs a new permission object for the specified principal with
     * scope and permissions set to zero.
     * 
     * @param   principal   identifier for the principal, eg. user name or group name
     * @param   principalType   PRINCIPAL_USER or PRINCIPAL_GROUP
     */
    public ManagementPermission(String principal, short principalType) {
        // Zero scope and zero permissions pass both setter checks, so this delegation never
        // throws.
        this(principal, principalType, 0, 0);
    }
    
    /**
     * Constructs a new permission object for the specified principal with the given
     * scope and permissions.
     * 
     * @param   principal   principal  identifier for the principal, eg. user name or group name
     * @param   principalType   PRINCIPAL_USER or PRINCIPAL_GROUP
     * @param   scope ORed combination of the SCOPE flags. 
     * @param   permissions ORed combination of the PERMISSIONS flags.
     * @throws IllegalArgumentException
     */
    public ManagementPermission(String principal, short principalType, int scope, int permissions) {
        m_principal = principal;
        m_principalType = principalType;
        // Both values go through the setters so the constructor rejects the same values the
        // setters do.
        setScope(scope);
        setPermissions(permissions);
    }
    

    public String getPrincipal() { return m_principal;}
    public short getPrincipalType() { return m_principalType;}
    
    
    /**
     * Gets the scope for this permission.
     * 
     * @return the scope
     */
    public int getScope() {
        return m_scope;
    }
    
    /**
     * Sets the scope for this permission.
     * 
     * @param   scope the scope
     * @throws IllegalArgumentException
     */
    public void setScope(int scope) {
        if (scope < 0) {
            throw new IllegalArgumentException("Permission scope must be >= 0");
        }
        m_scope = scope;
    }

    /**
     * Gets the permissions for this permission.
     * 
     * @return the permissions
     */
    public int getPermissions() {
        return m_permissions;
    }
    
    /**
     * Sets the permissions for this permission.
     * 
     * @param   permissions the permissions
     * @throws IllegalArgumentException
     */
    public void setPermissions(int permissions) {
        if (permissions < 0) {
            throw new IllegalArgumentException("Permissions value must be >= 0");
        }
        
        // check for conflicting allow and deny bits
        int p = permissions;
        // n is the bit index of the allow bit in the current pair; it steps by 2 because the bits
        // are read in allow/deny pairs.
        int n = 0;
        while (p > 0) {
            int permitField = 0;
            int denyField = 0;
           // This tests the lowest bit: for p = 5 (binary 101), p - ((p >> 1) << 1) = 5 - 4 = 1,
           // so that bit is set.
           if (p - ((p >> 1) << 1) > 0) {
               permitField = 1;
           }
           p >>= 1;
           // After one shift this tests the next bit, the deny half of the pair.
           if (p - ((p >> 1) << 1) > 0) {
               denyField = 1;
           }
           if (permitField != 0 && denyField != 0) {
               // With permissions = 3, bits 0 and 1 are both set, and the message names them as [1
               // + 2].
               throw new IllegalArgumentException("Permission value is invalid;" +
                    " it contains conflicting allow and deny bits [" + (int) Math.pow(2, n) + " + " + (int) Math.pow(2, ++n) + "]");
           }
           p >>= 1;
           n += 2; 
        }
        
        
        // The field is assigned only after every pair has been checked, so a rejected value leaves
        // the old permissions in place.
        m_permissions = permissions;
    }
    
    
    
    /** 
     * Serialized format: basically an attribute set.
     * 
     * @serialData serialVersion = Short serialization format version
     *             principal = String name of principal
     *             principalType = Short principal type
     *             scope = Integer scope
     *             permissions = Integer permissions
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        
        // Count of key/value pairs that follow; readObject reads exactly this many.
        oos.writeInt(5);
            oos.writeUTF("serialVersion");
            oos.writeObject(new Short(m_serialVersion));
            oos.writeUTF("principal");
            oos.writeObject(m_principal);
            
            // Principal type is written as its own key, so it is restored on deserialization.
            oos.writeUTF("principalType");
            oos.writeObject(new Short(m_principalType));
            
            oos.writeUTF("scope");
            oos.writeObject(new Integer(m_scope));
            
            oos.writeUTF("permissions");
            oos.writeObject(new Integer(m_permissions));
    }
    
    
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        short userFormat = 0;
        
        // read into a hash table
        int count = ois.readInt();
        // A missing entry reads as null, and the catch blocks below then leave that field at its
        // default.
        HashMap atts = new HashMap(count);
        for (int i = 0; i < count; i++) {
            String key = ois.readUTF();
            Object value = ois.readObject();
            atts.put(key, value);
        }
        
        // populate from hash table
        userFormat = ((Short)atts.get("serialVersion")).shortValue();
        switch (userFormat) {
            case 0:
            default:
                // Each field is read on its own, so a missing or wrongly typed value leaves only
                // that field at its default.
                try { m_principal = (String) atts.get("principal");} catch (Exception e) {}
                try { m_principalType = ((Short) atts.get("principalType")).shortValue();} catch (Exception e) {}
                try { m_scope = ((Integer) atts.get("scope")).intValue();} catch (Exception e) {}
                try { m_permissions = ((Integer) atts.get("permissions")).intValue();}  catch (Exception e) {}
            break;
        }
    }


}
