package com.bradetec.security.pass.mf;


/**
 * Groups were modified in the external authentication source.
 */
public interface IEventGroupsModified extends IEvent
{
    /**
     * Each modified group carries its name and users, as IGroup defines.
     */
    public IGroup[] getGroupsModified();
}
