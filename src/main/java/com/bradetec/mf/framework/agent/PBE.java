package com.bradetec.mf.framework.agent;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based encryption (MD5 and DES) of the files a container keeps on disk: the encrypted
 * boot files ("ds.xml"), the container.ini and the retained cache password. A password that the
 * launcher keeps in a script (set_encryption_pwd) or beside the cache is itself encrypted with the
 * launcher key and written as base64 text.
 */
final class PBE
{
    private static final String ALGORITHM = "PBEWithMD5AndDES";

    /**
     * The salt and iteration count feed the key derivation, so files and passwords already
     * encrypted decrypt only while both stay unchanged.
     */
    private static final byte[] SALT = { (byte)0x4d, (byte)0x46, (byte)0x2e, (byte)0x70, (byte)0x62, (byte)0x65, (byte)0x31, (byte)0x7f };

    private static final int ITERATIONS = 20;

    private static final String LAUNCHER_KEY = "bradetec.mf.launcher";

    private PBE()
    {
    }

    /**
     * Encrypts the data with the password.
     */
    static byte[] encrypt(byte[] data, String password) throws Exception
    {
        return createCipher(Cipher.ENCRYPT_MODE, password).doFinal(data);
    }

    /**
     * Decrypts data that encrypt(data, password) produced.
     */
    static byte[] decrypt(byte[] data, String password) throws Exception
    {
        return createCipher(Cipher.DECRYPT_MODE, password).doFinal(data);
    }

    /**
     * Encrypts a password with the launcher key, as base64 text.
     */
    static byte[] encrypt(byte[] password) throws Exception
    {
        // Base64 keeps the encrypted password printable, so it can sit in a script or a text file.
        return Base64.getEncoder().encode(encrypt(password, LAUNCHER_KEY));
    }

    /**
     * Decrypts a password that encrypt(password) produced (base64 text).
     */
    static byte[] decrypt(byte[] encryptedPassword) throws Exception
    {
        // ISO-8859-1 turns each byte into one char, and trim drops the line break or spaces around
        // the stored text before base64 decoding.
        return decrypt(Base64.getDecoder().decode(new String(encryptedPassword, "ISO-8859-1").trim()), LAUNCHER_KEY);
    }

    /**
     * A fresh factory and cipher are made on every call, so concurrent callers share no cipher
     * state.
     */
    private static Cipher createCipher(int mode, String password) throws Exception
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, factory.generateSecret(new PBEKeySpec(password.toCharArray())),
                    new PBEParameterSpec(SALT, ITERATIONS));
        return cipher;
    }
}
