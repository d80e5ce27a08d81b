// Stand-in for the network library's ping packets (com.galletro.blackbird.pdu.PDUPacketNetworkConnectionPingPacketManager).
package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.evs.IIONetworkConnectionPingPacketManager;

public final class PDUPacketNetworkConnectionPingPacketManager implements IIONetworkConnectionPingPacketManager
{
  private PDUPacketNetworkConnectionPingPacketManager()
  {
  }

  public static IIONetworkConnectionPingPacketManager create()
  {
    return new PDUPacketNetworkConnectionPingPacketManager();
  }

  public IIOPacket createPingRequest(int sno)
  {
    return new PDUPacketControl(PDUPacket.TYPE_PING_REQUEST, sno, null);
  }

  public boolean isPingRequest(IIOPacket packet)
  {
    return packet instanceof PDUPacketControl && ((PDUPacketControl)packet).type == PDUPacket.TYPE_PING_REQUEST;
  }

  public int getPingRequestSno(IIOPacket packet)
  {
    return ((PDUPacketControl)packet).number;
  }

  public IIOPacket createPingReply(IIOPacket request)
  {
    return new PDUPacketControl(PDUPacket.TYPE_PING_REPLY, getPingRequestSno(request), null);
  }

  public boolean isPingReply(IIOPacket packet)
  {
    return packet instanceof PDUPacketControl && ((PDUPacketControl)packet).type == PDUPacket.TYPE_PING_REPLY;
  }

  public int getPingReplySno(IIOPacket packet)
  {
    return ((PDUPacketControl)packet).number;
  }
}
