package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.io.IIOPacket;

/**
 * Used to define custom ping packets.
 */
public interface IIONetworkConnectionPingPacketManager
{
  /**
   * Create a ping request.
   * @param sno ping sequence number
   * @return the ping request packet
   */
  public IIOPacket createPingRequest(int sno);

  /**
   * Checks if the packet is a ping request.
   * @param packet an IO packet.
   * @return true if the packet is a ping request.
   */
  public boolean isPingRequest(IIOPacket packet);

  /**
   * Gets the ping request sequence number.
   * @param packet an IO packet.
   * @return the ping request sequence number.
   */
  public int getPingRequestSno(IIOPacket packet);
  
  /**
   * Create a ping reply.
   * @param request the ping request to create the reply for.
   * @return the ping reply packet.
   */
  public IIOPacket createPingReply(IIOPacket request);
  
  /**
   * Checks if the packet is a ping reply.
   * @param packet an IO packet.
   * @return true if the packet is a ping reply.
   */
  public boolean isPingReply(IIOPacket packet);
  
  /**
   * Gets the ping reply sequence number.
   * @param packet an IO packet.
   * @return the ping reply sequence number.
   */
  public int getPingReplySno(IIOPacket packet);
}
