// Stand-in for the network library's packet serializer (com.galletro.blackbird.pdu.PDUPacketSerializer):
// writes and reads the protocol packets of this package.
package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PDUPacketSerializer implements IIOPacketSerializer
{
  private static final int MAX_PACKET_LENGTH = 64 * 1024 * 1024;

  private PDUPacketSerializer()
  {
  }

  public static IIOPacketSerializer create()
  {
    return new PDUPacketSerializer();
  }

  public void serialize(IIOPacket packet, OutputStream stream) throws EIOException
  {
    PDUPacket pdu = (PDUPacket)packet;
    try {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      pdu.writeBody(new DataOutputStream(body));
      DataOutputStream out = new DataOutputStream(stream);
      out.writeInt(body.size() + 1);
      out.writeByte(pdu.getPacketType());
      body.writeTo(out);
      out.flush();
    } catch (IOException e) {
      throw new EIOException(e);
    }
  }

  /**
   * Reads one packet; the stream must hold it whole, or EIOInsufficientDataException tells how
   * many bytes the packet needs in all.
   */
  public IIOPacket deserialize(InputStream stream) throws EIOInsufficientDataException, EIOException
  {
    try {
      if (stream.available() < 4)
        throw new EIOInsufficientDataException(4);
      DataInputStream in = new DataInputStream(stream);
      int length = in.readInt();
      if (length < 1 || length > MAX_PACKET_LENGTH)
        throw new EIOException("bad packet length " + length);
      if (stream.available() < length)
        throw new EIOInsufficientDataException(4 + length);
      byte type = in.readByte();
      switch (type) {
        case PDUPacket.TYPE_DATA: {
          byte[] data = new byte[length - 1];
          in.readFully(data);
          return PDUPacketData.create(data, 0, data.length);
        }
        case PDUPacket.TYPE_PING_REQUEST:
        case PDUPacket.TYPE_PING_REPLY:
          return new PDUPacketControl(type, in.readInt(), null);
        case PDUPacket.TYPE_HANDSHAKE:
        case PDUPacket.TYPE_HANDSHAKE_REPLY: {
          int number = in.readInt();
          return new PDUPacketControl(type, number, in.readUTF());
        }
        default:
          throw new EIOException("unknown packet type " + type);
      }
    } catch (IOException e) {
      throw new EIOException(e);
    }
  }
}
