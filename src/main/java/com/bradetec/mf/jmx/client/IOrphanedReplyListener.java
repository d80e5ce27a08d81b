package com.bradetec.mf.jmx.client;

/**
 * The orphaned reply listener callback interface to be implemented by clients
 * of the MF JMX client API.
 */
public interface IOrphanedReplyListener extends com.bradetec.mf.comm.IOrphanedReplyListener
{
	/**
	 * The request was successfully delivered and a response received.
	 * 
	 * @param messageID  The messageID of the request received.
	 * @param correlID   The correlation ID of the message received.
	 * @param reply      The reply received.
	 * @param timeSent   The time the message was sent.
	 * @param timeRec    The time the message was received.
	 */
	@Override
	public void onSuccess(String messageID, String correlID, Object reply, long timeSent, long timeRec);

	/**
	 * The request received a response but processing failed.
	 * 
	 * @param messageID  The messageID of the request sent.
	 * @param correlID   The correlation ID of the message.
	 * @param message    The exception describing the failure.
	 * @param timeSent   The time the message was sent.
	 * @param timeRec    The time the message was received.
	 */
	@Override
	public void onFailure(String messageID, String correlID, Exception message, long timeSent, long timeRec);
}
