package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

/**
 * Users were deleted in the external authentication source.
 */
public interface IEventUsersDeleted extends IEvent
{
    /**
     * Each deleted user carries its name and password, as IPasswordUser defines.
     */
    public IPasswordUser[] getUsersDeleted();
}
