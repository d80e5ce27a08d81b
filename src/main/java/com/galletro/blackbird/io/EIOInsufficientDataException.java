package com.galletro.blackbird.io;

/**
 * Encapsulates the condition where insufficient data exists on a stream to
 * deserialize a complete packet.
 */
public class EIOInsufficientDataException extends EIOException
{
  private int additionalRequiredLen = 0;
  
  public EIOInsufficientDataException()
  {
    // Uses -1 as the marker meaning the deserializer could not work out how much more data is
    // needed.
    this(-1);
  }
  
  public EIOInsufficientDataException(int additionalRequiredLen)
  {
    super("insufficient data in stream to deserialize complete packet");
    // Holds either the length needed for a complete packet or -1 when that length is unknown.
    this.additionalRequiredLen = additionalRequiredLen;
  }
  
  /**
   * Get the stream length that must be available to deserialize a complete
   * packet.  If the deserializer cannot determine this length a value of -1 is
   * returned.
   * 
   * @return stream length required to deserialize a complete packet.
   */
  public int getAdditionalRequiredLen()
  {
    // Callers must check for -1 before using this value as a buffer size.
    return additionalRequiredLen;
  }
}
