// Stand-in for the base of the network library's protocol packets (com.galletro.blackbird.pdu):
// on the wire a packet is a 4-byte length (of what follows), a 1-byte type and its body. Packets are
// list elements, as a network connection's receive() returns them in a list.
package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.sys.SysListElement;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PDUPacket extends SysListElement implements IIOPacket
{
  static final byte TYPE_DATA            = 1;
  static final byte TYPE_PING_REQUEST    = 2;
  static final byte TYPE_PING_REPLY      = 3;
  static final byte TYPE_HANDSHAKE       = 4;
  static final byte TYPE_HANDSHAKE_REPLY = 5;

  PDUPacket()
  {
    super(null);
  }

  abstract byte getPacketType();

  abstract void writeBody(DataOutputStream out) throws IOException;

  public int getWireSize()
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try {
      writeBody(new DataOutputStream(body));
    } catch (IOException e) {
      throw new InternalError(e.toString());
    }
    return 5 + body.size();
  }

  public int getQod()
  {
    return 0;
  }

  /**
   * @return a copy that is on no list
   */
  public abstract Object clone();
}
