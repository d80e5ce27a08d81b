package com.galletro.blackbird.io;

/**
 * Interface to a connection statistics object to obtain operational statistics 
 * for an IO connection.  These statistics include the number of packets read 
 * and written through the connection, the number of network bytes read and 
 * written through the connection, the total number of reads and writes
 * performed on the underlying physical connection.  Additional information is 
 * provided through the usual mechanism for statistics in that both a readonly 
 * snapshot and interval based difference can be obtained from connection 
 * statistics object.
 */
public interface IIOConnectionStatistics extends IIOStatistics
{
}
