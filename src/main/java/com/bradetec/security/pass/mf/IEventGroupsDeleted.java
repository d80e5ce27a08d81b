package com.bradetec.security.pass.mf;


/**
 * Groups were deleted in the external authentication source.
 */
public interface IEventGroupsDeleted extends IEvent
{
    /**
     * Each deleted group carries its name and users, as IGroup defines.
     */
    public IGroup[] getGroupsDeleted();
}
