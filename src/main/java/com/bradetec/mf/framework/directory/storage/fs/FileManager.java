package com.bradetec.mf.framework.directory.storage.fs;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes the element files of the file system storage. A file holds the serialized
 * array of its elements: one element, or all the elements of a packed directory that map to the
 * file. With a password the file contents are encrypted. Every file about to be created,
 * overwritten or deleted is first handed to the transaction manager.
 */
public class FileManager
{
    /**
     * The salt, iteration count and 128-bit key length together fix the key a password yields;
     * changing any of them makes files already written unreadable with the same password.
     */
    private static final byte[] KEY_SALT = "FSStorage.FileManager".getBytes();
    private static final int KEY_ITERATIONS = 1000;
    /**
     * One AES block; an encrypted file starts with this many IV bytes, followed by the ciphertext.
     */
    private static final int IV_LENGTH = 16;

    private FSTransactionManager m_trManager;

    // null when the files are not encrypted
    private SecretKeySpec m_key;

    private SecureRandom m_random;

    private ILogger m_logger;

    public FileManager(String password, FSTransactionManager trManager) throws Exception
    {
        m_trManager = trManager;
        // A null or empty password leaves m_key and m_random null, and files are then written and
        // read as plain serialized data.
        if (password != null && password.length() > 0)
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), KEY_SALT, KEY_ITERATIONS, 128)).getEncoded();
            m_key = new SecretKeySpec(key, "AES");
            m_random = new SecureRandom();
        }
    }

    public void setLogger(ILogger logger)
    {
        m_logger = logger;
    }

    /**
     * @return the element of the given name held in the file, or null
     */
    public IDirElement getElement(File file, EntityName elementName) throws StorageException
    {
        // The whole file is read and decoded even when only one element is wanted.
        IDirElement[] elements = getElements(file);
        int i = indexOf(elements, elementName.getName());
        return i < 0 ? null : elements[i];
    }

    /**
     * @return all the elements held in the file, an empty array if there is no file
     */
    public IDirElement[] getElements(File file) throws StorageException
    {
        // A missing file reads as holding no elements, which setElements and deleteElements rely
        // on for a file not yet created.
        if (!file.exists())
        {
            return new IDirElement[0];
        }
        try
        {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (m_key != null)
            {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The IV is taken from the first 16 bytes; a file written without a password, or
                // shorter than that, fails here, in doFinal or in deserialization, and surfaces as
                // a StorageException.
                cipher.init(Cipher.DECRYPT_MODE, m_key, new IvParameterSpec(bytes, 0, IV_LENGTH));
                bytes = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            }
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // The file must hold an IDirElement[], as writeElements writes it; a single serialized
            // element would fail this cast.
            IDirElement[] elements = (IDirElement[])in.readObject();
            in.close();
            return elements;
        }
        catch (Exception e)
        {
            if (m_logger != null)
            {
                m_logger.logMessage("Cannot read the element file '" + file.getPath() + "'", e, 2);
            }
            throw new StorageException("Cannot read the element file '" + file.getPath() + "': " + e.toString(), e);
        }
    }

    /**
     * @return the identities of the elements held in the file
     */
    public IElementIdentity[] getIds(File file) throws StorageException
    {
        IDirElement[] elements = getElements(file);
        IElementIdentity[] ids = new IElementIdentity[elements.length];
        for (int i = 0; i < elements.length; i++)
        {
            ids[i] = elements[i].getIdentity();
        }
        return ids;
    }

    /**
     * Stores the element in the file; in a packed directory the file keeps its other elements.
     */
    public void setElement(File file, IDirElement element) throws StorageException
    {
        setElements(file, new IDirElement[] {element});
    }

    /**
     * Stores the elements in the file, replacing elements of the same names.
     */
    public void setElements(File file, IDirElement[] elements) throws StorageException
    {
        ArrayList kept = new ArrayList();
        // Packing is decided from the first element alone, so all the elements passed must belong
        // to the same file; an empty array throws here.
        if (isPacked(elements[0]))
        {
            // Elements of the file whose names are not being written are kept; for an unpacked
            // element the file ends up holding the new elements alone.
            IDirElement[] existing = getElements(file);
            for (int i = 0; i < existing.length; i++)
            {
                if (indexOf(elements, existing[i].getIdentity().getName()) < 0)
                {
                    kept.add(existing[i]);
                }
            }
        }
        // New elements go after the kept ones, so a replaced element moves to the end of the file.
        for (int i = 0; i < elements.length; i++)
        {
            kept.add(elements[i]);
        }
        writeElements(file, (IDirElement[])kept.toArray(new IDirElement[kept.size()]));
    }

    /**
     * Deletes an element from its file.
     * @return the identity of the element deleted, or null if the file does not hold it
     * @throws StorageException if the file cannot be read or written
     */
    public IElementIdentity deleteElement(File file, EntityName elementName) throws StorageException
    {
        IElementIdentity[] deleted = deleteElements(file, new EntityName[] {elementName});
        return deleted.length == 0 ? null : deleted[0];
    }

    /**
     * Deletes elements from their file; the file goes when no element is left in it.
     * @return the identities of the elements deleted
     */
    public IElementIdentity[] deleteElements(File file, EntityName[] elementNames) throws StorageException
    {
        IDirElement[] existing = getElements(file);
        ArrayList kept = new ArrayList();
        ArrayList deleted = new ArrayList();
        for (int i = 0; i < existing.length; i++)
        {
            boolean found = false;
            // A name matches at most once; the inner loop stops at the first hit.
            for (int j = 0; j < elementNames.length && !found; j++)
            {
                found = existing[i].getIdentity().getName().equals(elementNames[j].getName());
            }
            if (found)
            {
                deleted.add(existing[i].getIdentity());
            }
            else
            {
                kept.add(existing[i]);
            }
        }
        // When no name matched, the file is neither touched nor handed to the transaction manager.
        if (!deleted.isEmpty())
        {
            if (kept.isEmpty())
            {
                // The file is handed to the transaction manager before it is deleted, as before
                // any overwrite.
                m_trManager.saveFile(file);
                // A file that is already gone counts as deleted.
                if (file.exists() && !file.delete())
                {
                    throw new StorageException("Cannot delete the element file '" + file.getPath() + "'.");
                }
            }
            else
            {
                writeElements(file, (IDirElement[])kept.toArray(new IDirElement[kept.size()]));
            }
        }
        return (IElementIdentity[])deleted.toArray(new IElementIdentity[deleted.size()]);
    }

    private void writeElements(File file, IDirElement[] elements) throws StorageException
    {
        try
        {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytesOut);
            out.writeObject(elements);
            out.close();
            byte[] bytes = bytesOut.toByteArray();
            byte[] iv = null;
            if (m_key != null)
            {
                // A fresh random IV on every write, so writing the same elements twice gives
                // different file bytes.
                iv = new byte[IV_LENGTH];
                m_random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, m_key, new IvParameterSpec(iv));
                bytes = cipher.doFinal(bytes);
            }

            // This must happen before the FileOutputStream below truncates the file; an existing
            // file is saved, a new one registered as new.
            if (file.exists())
            {
                m_trManager.saveFile(file);
            }
            else
            {
                m_trManager.newFile(file);
            }

            FileOutputStream fileOut = new FileOutputStream(file);
            try
            {
                if (iv != null)
                {
                    // The IV goes first, where getElements reads it back.
                    fileOut.write(iv);
                }
                fileOut.write(bytes);
                if (m_trManager.doSync())
                {
                    fileOut.getFD().sync();
                }
            }
            finally
            {
                fileOut.close();
            }
        }
        catch (StorageException e)
        {
            // A StorageException from the transaction manager passes unchanged; anything else is
            // wrapped with the file path.
            throw e;
        }
        catch (Exception e)
        {
            throw new StorageException("Cannot write the element file '" + file.getPath() + "': " + e.toString(), e);
        }
    }

    private static boolean isPacked(IDirElement element)
    {
        try
        {
            return PackedDirUtil.underPackedDir(new EntityName(element.getIdentity().getName()));
        }
        catch (Exception e)
        {
            // A name that cannot be parsed counts as not packed, so the file is simply overwritten
            // with the new elements.
            return false;
        }
    }

    private static int indexOf(IDirElement[] elements, String name)
    {
        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i].getIdentity().getName().equals(name))
            {
                return i;
            }
        }
        return -1;
    }
}
