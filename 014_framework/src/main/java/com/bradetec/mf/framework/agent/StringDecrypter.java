package com.bradetec.mf.framework.agent;

import java.io.IOException;

import progress.message.crypto.DESString;

/**
 * Decrypts DES-encoded strings.
 *
 */
final class StringDecrypter extends DESString {
	
	private static final byte[] s_data = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00};
	
	protected byte[] getSalt() {
		return s_data;
	}
	
	final String decrypt(String encoded_string) throws IOException
 	{
        return DESDecrypt(encoded_string);
 	}

}
