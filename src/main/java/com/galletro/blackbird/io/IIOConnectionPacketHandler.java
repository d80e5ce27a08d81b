package com.galletro.blackbird.io;

/**
 * A callback either gets a packet with a null exception or an exception with a null packet, never
 * both filled in.
 */
public interface IIOConnectionPacketHandler
{
  /**
   * Handle the availability of a new IO packet.  This callback method is invoked
   * when the inbound stream of the connection is in a closed state where IO 
   * connection status errors are detected.  In the case of a succesfully 
   * received packet, the packet provided is non-null and the exception is null.
   * 
   * N.B.
   * Implementations of this method should try to refrain from too much 
   * processing, and should return prompty as the underlying flow control is
   * effectively dependent upon the callback delivered by this method.
   * 
   * @param exception exception to handle - IO connection status errors only
   * @param packet an IO packet - null if exception is non-null
   */
  public void handlePacket(EIOException exception, IIOPacket packet);
}
