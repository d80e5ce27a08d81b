package com.bradetec.security.pass.mf;

/**
 * A change of an external authentication source.
 */
public interface IEvent
{
}
