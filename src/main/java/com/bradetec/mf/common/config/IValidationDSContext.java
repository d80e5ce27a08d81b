package com.bradetec.mf.common.config;

/**
 * The directory service as a validator sees it.
 */
public interface IValidationDSContext extends ITriggerDSContext
{
}
