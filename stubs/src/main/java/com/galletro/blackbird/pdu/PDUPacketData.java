// Stand-in for the network library's data packet (com.galletro.blackbird.pdu.PDUPacketData): the
// bytes of one application message.
package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.IIOPacket;

import java.io.DataOutputStream;
import java.io.IOException;

public final class PDUPacketData extends PDUPacket
{
  private final byte[] data;

  private PDUPacketData(byte[] data)
  {
    this.data = data;
  }

  /**
   * Copies length bytes of data from offset.
   */
  public static IIOPacket create(byte[] data, int offset, int length)
  {
    byte[] copy = new byte[length];
    System.arraycopy(data, offset, copy, 0, length);
    return new PDUPacketData(copy);
  }

  public byte[] getData()
  {
    return data;
  }

  public Object clone()
  {
    return new PDUPacketData(data.clone());
  }

  byte getPacketType()
  {
    return TYPE_DATA;
  }

  void writeBody(DataOutputStream out) throws IOException
  {
    out.write(data);
  }

  public String toString()
  {
    return "PDUPacketData[" + data.length + " bytes]";
  }
}
