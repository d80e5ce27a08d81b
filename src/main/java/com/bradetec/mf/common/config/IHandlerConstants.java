package com.bradetec.mf.common.config;

/**
 * Constants of the handler plug-ins of the directory service.
 */
public interface IHandlerConstants
{
}
