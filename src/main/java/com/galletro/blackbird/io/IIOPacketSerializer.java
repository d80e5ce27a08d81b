package com.galletro.blackbird.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * deserialize() signals a partial packet with EIOInsufficientDataException rather than blocking,
 * so callers can buffer more input and try again.
 */
public interface IIOPacketSerializer
{
  /**
   * Serialize the packet into the output stream. 
   * 
   * @param packet
   * @param stream
   * @throws EIOException if packet cannot be serialized.
   */
  void serialize(IIOPacket packet, OutputStream stream) throws EIOException;
  
  /**
   * Deserialize a packet from the input stream.
   * @param stream
   * @return a complete packet.
   * @throws EIOInsufficientDataException if there is insufficient data in the stream
   * to deserialize a complete packet.
   * @throws EIOException if packet cannot be deserialized.
   */
  IIOPacket deserialize(InputStream stream) 
  throws EIOInsufficientDataException, EIOException;
}
