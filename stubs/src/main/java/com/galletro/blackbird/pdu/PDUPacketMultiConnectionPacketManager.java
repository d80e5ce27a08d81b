// Stand-in for the network library's multi-connection handshake packets
// (com.galletro.blackbird.pdu.PDUPacketMultiConnectionPacketManager).
package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.multi.IIOMultiConnectionPacketManager;

public final class PDUPacketMultiConnectionPacketManager implements IIOMultiConnectionPacketManager
{
  private PDUPacketMultiConnectionPacketManager()
  {
  }

  public static IIOMultiConnectionPacketManager create()
  {
    return new PDUPacketMultiConnectionPacketManager();
  }

  public IIOPacket createHandshake(String sessionId, int connectionIndex)
  {
    return new PDUPacketControl(PDUPacket.TYPE_HANDSHAKE, connectionIndex, sessionId);
  }

  public boolean isHandshake(IIOPacket packet)
  {
    return packet instanceof PDUPacketControl && ((PDUPacketControl)packet).type == PDUPacket.TYPE_HANDSHAKE;
  }

  public IIOPacket createHandshakeReply(IIOPacket handshake)
  {
    PDUPacketControl request = (PDUPacketControl)handshake;
    return new PDUPacketControl(PDUPacket.TYPE_HANDSHAKE_REPLY, request.number, request.session);
  }

  public boolean isHandshakeReply(IIOPacket packet)
  {
    return packet instanceof PDUPacketControl && ((PDUPacketControl)packet).type == PDUPacket.TYPE_HANDSHAKE_REPLY;
  }

  public String getSessionId(IIOPacket packet)
  {
    return ((PDUPacketControl)packet).session;
  }
}
