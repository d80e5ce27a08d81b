package com.bradetec.mf.framework.directory.storage.pse;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Persistent record of one element of the storage: the element serialized (and encrypted when
 * the storage has a password) and its blob, if any. A record made for a blob alone holds no
 * element. It is found by the element's full name, and listed by its parent directory; elements
 * of a packed directory also share a group name, the name of that directory.
 */
public class DSElement implements IPersistent, IPersistentHooks {
    /**
     * A different salt from the file storage's, so the same password yields a different key here;
     * changing the salt, iteration count or key length makes stored records unreadable.
     */
    private static final byte[] KEY_SALT = "PSEStorage.DSElement".getBytes();
    private static final int KEY_ITERATIONS = 1000;
    private static final int IV_LENGTH = 16;

    private int ODITheHashCode = HashPersistent.getNextHashCode();

    private String m_elementName;
    private String m_parentDirectory;
    private String m_groupName;
    /**
     * The serialized element, null for a record that holds a blob alone.
     */
    private byte[] m_elementBytes;
    /**
     * The blob is a separate persistent object; setBlob destroys it when it is replaced, and
     * preDestroyPersistent when the record goes.
     */
    private DSBlob m_blob;
    /**
     * Set just before the record is destroyed when its blob moves to a new record.
     */
    private transient boolean m_keepBlob;
    private transient ObjectReference ODIref;
    transient public byte ODIObjectState;

    /**
     * The name is parsed first so the parent and group name come from EntityName; an invalid name
     * throws before anything is serialized.
     */
    public DSElement(String elementName, IDirElement element, String password) throws StorageException {
        m_elementName = elementName;
        EntityName name;
        try {
            name = new EntityName(elementName);
        } catch (Exception e) {
            throw new StorageException("Invalid element name " + elementName, e);
        }
        m_parentDirectory = name.getParent();
        // Elements of a packed directory share that directory's name as group name; any other
        // element forms a group of its own.
        m_groupName = PackedDirUtil.underPackedDir(name) ? m_parentDirectory : elementName;
        // A null element makes a record for a blob alone, with m_elementBytes left null.
        if (element != null) {
            try {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytesOut);
                out.writeObject(element);
                out.close();
                byte[] bytes = bytesOut.toByteArray();
                // With a password the stored layout is 16 random IV bytes followed by the
                // ciphertext; for example 100 serialized bytes pad to 112 and are stored as 16 +
                // 112 = 128 bytes.
                if (password != null && password.length() > 0) {
                    byte[] iv = new byte[IV_LENGTH];
                    new SecureRandom().nextBytes(iv);
                    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(bytes);
                    bytes = new byte[IV_LENGTH + encrypted.length];
                    System.arraycopy(iv, 0, bytes, 0, IV_LENGTH);
                    System.arraycopy(encrypted, 0, bytes, IV_LENGTH, encrypted.length);
                }
                m_elementBytes = bytes;
            } catch (Exception e) {
                throw new StorageException("Unable to store element " + elementName, e);
            }
        }
    }

    /**
     * The key is derived again on every call, so each read and write of an encrypted record runs
     * the full PBKDF2 iterations. Only the first IV_LENGTH bytes of iv are used, which lets
     * decryption pass the stored bytes themselves.
     */
    private static Cipher cipher(int mode, String password, byte[] iv) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), KEY_SALT, KEY_ITERATIONS, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 0, IV_LENGTH));
        return cipher;
    }

    /**
     * @return the element, or null for a record that holds a blob alone
     * @throws StorageException if the element cannot be read back, e.g. with a wrong password
     */
    public IDirElement getIDirElement(String password) throws StorageException {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        if (m_elementBytes == null) {
            return null;
        }
        // an array has no read barrier of its own: its contents are fetched explicitly
        ObjectStore.fetch(m_elementBytes);
        try {
            byte[] bytes = m_elementBytes;
            if (password != null && password.length() > 0) {
                // The password must be the one the record was stored with; a record stored without
                // one, or read with a different one, fails in doFinal or in deserialization and
                // surfaces as a StorageException.
                bytes = cipher(Cipher.DECRYPT_MODE, password, bytes).doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            }
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            IDirElement element = (IDirElement)in.readObject();
            in.close();
            return element;
        } catch (Exception e) {
            throw new StorageException("Unable to read element " + m_elementName, e);
        }
    }

    /**
     * @return the identity of the element, or null for a record that holds a blob alone
     */
    public IElementIdentity getElementIdentity(String password) throws StorageException {
        IDirElement element = getIDirElement(password);
        return element == null ? null : element.getIdentity();
    }

    public String getElementName() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_elementName;
    }

    public String getParentDirectory() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_parentDirectory;
    }

    public String getGroupName() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_groupName;
    }

    public DSBlob getBlob() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_blob;
    }

    /**
     * Sets the blob of the record; a blob it replaces is destroyed.
     */
    public void setBlob(DSBlob blob) {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }
        // The record is marked dirty before its field changes, as in preDestroyPersistent.
        if ((ODIObjectState & 0x2) != 0) {
            ObjectStore.dirty(this);
        }

        // Passing the blob already held keeps it; passing null destroys the old blob, which is how
        // PSEStorage deletes a blob.
        if (m_blob != null && m_blob != blob) {
            ObjectStore.destroy(m_blob);
        }
        m_blob = blob;
    }

    /**
     * With true, destroying this record leaves its blob alone.
     */
    public void keepBlob(boolean keep) {
        // The flag is transient, so it is never stored; it only affects a destroy of this same
        // in-memory object.
        m_keepBlob = keep;
    }

    /**
     * The blob is a separate persistent object and goes with the record, unless keepBlob(true)
     * was called.
     */
    public void preDestroyPersistent() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        if (m_blob != null && !m_keepBlob) {
            ObjectStore.destroy(m_blob);
        }
        if ((ODIObjectState & 0x2) != 0) {
            ObjectStore.dirty(this);
        }
        // The reference is cleared whether or not the blob was destroyed.
        m_blob = null;
    }

    //
    // IPersistent interface methods
    //
    public ObjectReference ODIgetRef() {
        return ODIref;
    }

    public void ODIsetRef(ObjectReference objectreference) {
        ODIref = objectreference;
    }

    public byte ODIgetState() {
        return ODIObjectState;
    }

    public void ODIsetState(byte state) {
        ODIObjectState = state;
    }

    //
    // IPersistentHooks interface methods
    //
    public void postInitializeContents() {
    }

    public void preFlushContents() {
    }

    public void preClearContents() {
    }

    public int hashCode() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return ODITheHashCode;
    }

    /**
     * Field numbers 1 to 6 must match those used in flushContents.
     */
    public void initializeContents(GenericObject genericobject) {
        ClassInfo classinfo = myOdiClassInfoInstance;

        ODITheHashCode = genericobject.getIntField(1, classinfo);
        m_elementName = genericobject.getStringField(2, classinfo);
        m_parentDirectory = genericobject.getStringField(3, classinfo);
        m_groupName = genericobject.getStringField(4, classinfo);
        m_elementBytes = (byte[])genericobject.getArrayField(5, classinfo);
        m_blob = (DSBlob)genericobject.getClassField(6, classinfo);
    }

    public void flushContents(GenericObject genericobject) {
        ClassInfo classinfo = myOdiClassInfoInstance;

        genericobject.setIntField(1, ODITheHashCode, classinfo);
        genericobject.setStringField(2, m_elementName, classinfo);
        genericobject.setStringField(3, m_parentDirectory, classinfo);
        genericobject.setStringField(4, m_groupName, classinfo);
        genericobject.setArrayField(5, m_elementBytes, classinfo);
        genericobject.setClassField(6, m_blob, classinfo);
    }

    public void clearContents() {
        ODITheHashCode = 0;
        m_elementName = null;
        m_parentDirectory = null;
        m_groupName = null;
        m_elementBytes = null;
        m_blob = null;
    }

    /**
     * Used by the store to create an empty instance that initializeContents fills.
     */
    public DSElement(ClassInfo classinfo) {
    }

    static private final ClassInfo getClassInfoInstance() {
        try {
            // The class name string must follow any rename of this class; a failed lookup leaves
            // the class info null.
            return ClassInfo.get(Class.forName("com.bradetec.mf.framework.directory.storage.pse.DSElement"));
        } catch (ClassNotFoundException classnotfoundexception) {
            return null;
        }
    }

    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
}
