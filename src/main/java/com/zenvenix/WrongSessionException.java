/*
 * Session error carrying only a caller-supplied message.
 */
package com.zenvenix;

public class WrongSessionException extends SessionException {

    public WrongSessionException(String s)
    {
       super(s);
    }

}
