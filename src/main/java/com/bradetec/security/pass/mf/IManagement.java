package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

import java.util.HashMap;

/**
 * The management interface of an external authentication source (the class a security domain
 * names as its management SPI): the directory service reads its users and groups and listens to
 * their changes.
 */
public interface IManagement
{
    /**
     * @param connectionParameters the connection parameters of the security domain (String values)
     */
    public void connect(HashMap connectionParameters) throws ConnectionException;

    /**
     * Ends the connection that connect opened, and failing here also raises ConnectionException.
     */
    public void disconnect() throws ConnectionException;

    public IPasswordUser[] getUsers() throws ConnectionException;

    /**
     * Groups come with their users, so one call gives the full membership.
     */
    public IGroup[] getGroups() throws ConnectionException;

    /**
     * @return false if the source does not report changes
     */
    public boolean setNotificationListener(INotificationListener listener);
}
