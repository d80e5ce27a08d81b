package com.bradetec.mf.common.config;

/**
 * Constants of the validation (trigger) plug-ins of the directory service.
 */
public interface IValidationConstants
{
}
