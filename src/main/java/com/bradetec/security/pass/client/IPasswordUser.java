package com.bradetec.security.pass.client;

/**
 * A user of an external authentication source: its name and password.
 */
public interface IPasswordUser
{
    public String getName();

    /**
     * The password is given as raw bytes, and its encoding is not set here.
     */
    public byte[] getPassword();
}
