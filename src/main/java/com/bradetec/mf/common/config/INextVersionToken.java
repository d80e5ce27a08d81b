package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * Returned by an update of the directory service; lets the caller make the next version of the
 * elements it stored (see getNextVersion).
 */
public interface INextVersionToken extends Serializable
{
}
