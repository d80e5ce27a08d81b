package com.bradetec.security.pass.mf;


/**
 * Groups were added in the external authentication source.
 */
public interface IEventGroupsAdded extends IEvent
{
    /**
     * Each group carries its name and its users, as IGroup defines.
     */
    public IGroup[] getGroupsAdded();
}
