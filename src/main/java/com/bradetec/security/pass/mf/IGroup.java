package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

/**
 * A group of an external authentication source and its users.
 */
public interface IGroup
{
    public String getName();

    /**
     * The users that belong to this group in the source.
     */
    public IPasswordUser[] getGroupUsers();
}
