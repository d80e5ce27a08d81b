package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

/**
 * Users were added in the external authentication source.
 */
public interface IEventUsersAdded extends IEvent
{
    /**
     * Each user carries its name and password, as IPasswordUser defines.
     */
    public IPasswordUser[] getUsersAdded();
}
