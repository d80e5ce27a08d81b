// Stand-in for the network library's control packets (com.galletro.blackbird.pdu): ping requests and
// replies with their sequence number, and the multi-connection handshake and its reply with the
// session id and connection index.
package com.galletro.blackbird.pdu;

import java.io.DataOutputStream;
import java.io.IOException;

final class PDUPacketControl extends PDUPacket
{
  final byte   type;
  final int    number;
  final String session;

  PDUPacketControl(byte type, int number, String session)
  {
    this.type = type;
    this.number = number;
    this.session = session;
  }

  public Object clone()
  {
    return new PDUPacketControl(type, number, session);
  }

  byte getPacketType()
  {
    return type;
  }

  void writeBody(DataOutputStream out) throws IOException
  {
    out.writeInt(number);
    if (type == TYPE_HANDSHAKE || type == TYPE_HANDSHAKE_REPLY)
      out.writeUTF(session);
  }

  public String toString()
  {
    return "PDUPacketControl[type=" + type + " number=" + number + (session != null ? " session=" + session : "") + "]";
  }
}
