package com.bradetec.mf.framework.agent.ci;

/**
 * This exception propagates the fact that the use of the cache was triggered.
 */
final class ConfigureFromCacheException extends Exception
{

}
