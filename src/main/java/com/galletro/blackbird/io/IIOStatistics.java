package com.galletro.blackbird.io;

import com.galletro.blackbird.sys.ISysStatistics;

/**
 * Interface for an abstract system statistics base type.
 */
public interface IIOStatistics extends ISysStatistics
{
}
