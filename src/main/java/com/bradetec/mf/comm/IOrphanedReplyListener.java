package com.bradetec.mf.comm;

/**
 * Receives the replies that arrive after their request has timed out.
 */
public interface IOrphanedReplyListener
{
    /**
     * The request was delivered and a reply received.
     *
     * @param messageID  The target (message ID) of the request.
     * @param correlID   The operation (correlation ID) of the request.
     * @param reply      The reply received.
     * @param timeSent   The time the request was sent.
     * @param timeRec    The time the reply was received.
     */
    public void onSuccess(String messageID, String correlID, Object reply, long timeSent, long timeRec);

    /**
     * The request received a reply holding an exception.
     */
    public void onFailure(String messageID, String correlID, Exception message, long timeSent, long timeRec);
}
