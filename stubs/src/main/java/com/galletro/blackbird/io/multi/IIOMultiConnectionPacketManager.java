// Stand-in for the network library's multi-connection packet manager interface
// (com.galletro.blackbird.io.multi.IIOMultiConnectionPacketManager): the handshake that opens each
// underlying connection, telling the accepting side which multi-connection (session) it joins.
package com.galletro.blackbird.io.multi;

import com.galletro.blackbird.io.IIOPacket;

public interface IIOMultiConnectionPacketManager
{
  IIOPacket createHandshake(String sessionId, int connectionIndex);

  boolean isHandshake(IIOPacket packet);

  IIOPacket createHandshakeReply(IIOPacket handshake);

  boolean isHandshakeReply(IIOPacket packet);

  String getSessionId(IIOPacket packet);
}
