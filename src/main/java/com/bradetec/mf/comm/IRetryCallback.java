package com.bradetec.mf.comm;

/**
 * Lets a client decide what happens to a request that failed for lack of a reply.
 */
public interface IRetryCallback
{
    /**
     * @param target           The container or component the request was sent to.
     * @param connectionURLs   The URLs of the connection in use.
     * @param e                The failure (an InvokeTimeoutException).
     * @param acceptableValues The actions the caller accepts.
     * @return the action to take, one of acceptableValues.
     */
    public short onRequestFailure(String target, String connectionURLs, Exception e, short[] acceptableValues);
}
