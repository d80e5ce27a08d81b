package com.bradetec.mf.jmx.client;

/**
 * The exception listener callback interface to be implemented by clients
 * of the MF JMX client API.
 */
public interface IExceptionListener extends com.bradetec.mf.comm.IExceptionListener
{
	/**
	 * Called when the connection reports a failure.
	 *
	 * @param e  The exception that caused the failure.
	 */
	@Override
	public void onException(Exception e);
}
