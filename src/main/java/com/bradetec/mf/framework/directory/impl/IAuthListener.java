package com.bradetec.mf.framework.directory.impl;

import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.IGroup;

/**
 * Told of the changes of an external authentication source.
 */
interface IAuthListener
{
    /**
     * Additions and updates arrive as whole user or group records; deletions arrive as names only.
     */
    public void updateUsers(IPasswordUser[] users);

    public void updateGroups(IGroup[] groups);

    /**
     * @param isUsers the names are those of users, else of groups
     */
    public void deletePrincipals(String[] principals, boolean isUsers);

    public void connectionRecovered();
}
