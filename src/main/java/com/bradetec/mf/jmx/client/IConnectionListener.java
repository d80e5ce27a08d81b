package com.bradetec.mf.jmx.client;

/**
 * The connection listener callback interface to be implemented by clients
 * of the MF JMX client API.
 */
public interface IConnectionListener extends com.bradetec.mf.comm.IConnectionListener
{
	/**
     * Called on re-connect.
     * 
     * @param connID The connection ID string returned from the new connection.
     */
    @Override
    public void onReconnect(String connID);

	/**
     * Called on disconnect.
     */
    @Override
    public void onDisconnect();
        
	/**
	 * Called when the connection fails.
	 * 
	 * @param e  The exception that caused the failure or null.
	 */
	@Override
	public void onFailure(Exception e);

 	/**
	 * Called when one of the notification listeners previously registered
	 * could not be renewed.
     * <p>
	 * Notifications may have been missed while the listener was not renewed;
	 * this method gives the owner the opportunity to adjust.
     * 
	 * @param e  The exception that caused the renewal failure.
	 */
    public void onNotificationListenerRenewalFailure(Exception e);
}
