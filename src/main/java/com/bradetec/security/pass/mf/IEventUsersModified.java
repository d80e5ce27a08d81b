package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

/**
 * Users were modified in the external authentication source.
 */
public interface IEventUsersModified extends IEvent
{
    /**
     * Each modified user carries its name and password, as IPasswordUser defines.
     */
    public IPasswordUser[] getUsersModified();
}
