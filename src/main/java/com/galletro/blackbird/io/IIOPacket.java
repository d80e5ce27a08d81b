package com.galletro.blackbird.io;

/**
 * The IIOPacket interface defines the functional contract for an IO-layer 
 * packet.  An IIOPacket defines a virtual interface to a generic IO packet.  
 * Implementations of this interface are used to form a abstract model of an 
 * interface betwwen a client and server by defining an externally visible unit 
 * of information and actions on that information.   A server receives and 
 * processes packets, returning and/or generating packets.  A packet will have 
 * at least one type and a transaction identification field which can be used by 
 * a server to route packets to the appropriate handler/processor and/or to 
 * allow a client to correlate a reply packet with its request packet.  The 
 * definition of the attributes of a packet are defined by implementation of the 
 * varask as the functional contract of this interface allows a packet to be 
 * processed/handled by IO-layer components (such as an acceptor) that do not 
 * need to know of the exact definition of the packet attributes/fields.
 * 
 * A packet is a transient representation of the underlying form when read from 
 * and written to a communication stream.  For example, the underlying form 
 * could be a flat, self-describing, streamable form.  As this format is not 
 * designed to be efficiently processed by the participants in a communication 
 * process, the stream form of a packet must be deMarshalled into a processible 
 * form in order to be consumed.  Once processed, a new packet maybe formed to 
 * be forwarded to the original sender or another recipient.  The stream form 
 * of a packet is flat as it represents a logical stream of values that occurs 
 * once.  A processible form of a packet is a usually a structured representation
 * of the stream form.  For example, the processible form may contain unbounded 
 * length strings that are externally (re)sizeable.  The implementation of a 
 * packet object may not contain the concrete fields of the packet as they may be 
 * only as readable (i.e. stored in a raw read buffer form) and not readable.
 */
public interface IIOPacket extends Cloneable
{
  /** a packet that has quality of delivery of zero latency - used to determine if a flush is necessary following a write */
  final int QOD_ZERO_LATENCY   = 0x01;
  /** a packet that has a synchronous quality of delivery - responses must concur with request for this flag to be set */
  final int QOD_SYNCHRONOUS    = 0x02;
  
  /**
   * Get the length of the wire form of this packet.
   * @return the length of the wire packet in octets.
   */
  int getWireSize();
  
  /**
   * Return a quality of delivery value.
   * The QOD attribute is used to indicate information about the quality of 
   * delivery for the packet relating to the whether the packet is to be 
   * delivered asynchronously by the IO-layer.
   * 
   * @return the packet QOD.
   */
  int getQod();
  
  /**
   * Return a clone of the packet.
   * @return a clone of the packet.
   */
  Object clone();
}
