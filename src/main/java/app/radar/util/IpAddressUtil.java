/*
 * Checks whether a string is a literal IPv4 or IPv6 address, by parsing the text alone. isValidIp
 * tries the IPv4 parser first, then the IPv6 parser. The IPv6 parser reuses the IPv4 parser for a
 * dotted tail and collapses IPv4-mapped results to four bytes. Each parser returns the address
 * bytes, or null on any malformed input.
 */
package app.radar.util;

public class IpAddressUtil {
  /**
   * Returns true only when parseIpv4 or parseIpv6 accepts the whole string.
   */
  public static boolean isValidIp(String str) {
    return parseIpv4(str) != null || parseIpv6(str) != null;
  }

  private static byte[] parseIpv4(String ip) {
    byte[] bytes = new byte[4];
    int ipLength = ip.length();
    if (ipLength != 0 && ipLength <= 15) {
      long result = 0;
      int octetIndex = 0;
      boolean inOctet = true;
      for (int i = 0; i < ipLength; i++) {
        char c = ip.charAt(i);
        if (c == '.') {
          // inOctet still being true means an empty part, as with a leading dot or two dots in a
          // row; a fourth dot is also rejected.
          if (inOctet || result < 0 || result > 255 || octetIndex == 3) {
            return null;
          }
          bytes[octetIndex++] = (byte) (result & 0xFF);
          result = 0;
          inOctet = true;
        } else {
          int digit = Character.digit(c, 10);
          if (digit < 0) {
            return null;
          }
          result = (result * 10) + digit;
          inOctet = false;
        }
      }
      // The last part must fit the bytes left over: with octetIndex 1 it must be below 2^24, so
      // 10.1 gives 10.0.0.1.
      if (inOctet || result < 0 || result >= (1L << (8 * (4 - octetIndex)))) {
        return null;
      }
      // Fallthrough writes the last part big-endian into the remaining bytes, so 167772161 with no
      // dots also gives 10.0.0.1.
      switch (octetIndex) {
        case 0:
          bytes[0] = (byte) ((result >> 24) & 0xFF);
          // fallthrough
        case 1:
          bytes[1] = (byte) ((result >> 16) & 0xFF);
          // fallthrough
        case 2:
          bytes[2] = (byte) ((result >> 8) & 0xFF);
          // fallthrough
        case 3:
          bytes[3] = (byte) ((result >> 0) & 0xFF);
          return bytes;
        default:
          return bytes;
      }
    }
    return null;
  }

  private static byte[] parseIpv6(String _host) {
    if (_host.length() < 2) {
      return null;
    }
    char[] charArray = _host.toCharArray();
    byte[] rawBytes = new byte[16];
    int separatorIndex = charArray.length;
    // Text from a % onward is a zone suffix and is not parsed, and a % as the last character is
    // rejected.
    int percentIndex = _host.indexOf("%");
    if (percentIndex == separatorIndex - 1) {
      return null;
    } else if (percentIndex != -1) {
      separatorIndex = percentIndex;
    }
    int charIndex;
    // A leading colon must begin ::. Starting at index 1 lets the second colon be read as the
    // empty group that marks ::.
    if (charArray[0] == ':') {
      if (charArray[1] != ':') {
        return null;
      }
      charIndex = 1;
    } else {
      charIndex = 0;
    }
    int groupStart = charIndex;
    int groupValue = 0;
    boolean sawDigit = false;
    // byte position where "::" was found, -1 if none
    int doubleColonIndex = -1;
    int rawIndex = 0;
    int nextIndex;
    for (; charIndex < separatorIndex; charIndex = nextIndex) {
      nextIndex = charIndex + 1;
      char currentChar = charArray[charIndex];
      int digit = Character.digit(currentChar, 16);
      if (digit != -1) {
        groupValue = (groupValue << 4) | digit;
        if (groupValue > 65535) {
          return null;
        }
        sawDigit = true;
        continue;
      }
      if (currentChar != ':') {
        // trailing dotted IPv4 part, e.g. ::ffff:1.2.3.4
        if (currentChar == '.' && rawIndex + 4 <= rawBytes.length) {
          String remainingHost = _host.substring(groupStart, separatorIndex);
          int startIndex = 0;
          int dotCount = 0;
          while (true) {
            startIndex = remainingHost.indexOf('.', startIndex);
            if (startIndex == -1) {
              break;
            }
            dotCount++;
            startIndex++;
          }
          if (dotCount != 3) {
            return null;
          }
          byte[] ipv4Bytes = parseIpv4(remainingHost);
          if (ipv4Bytes == null) {
            return null;
          }
          for (int i = 0; i < 4; i++) {
            rawBytes[rawIndex++] = ipv4Bytes[i];
          }
          sawDigit = false;
          break;
        }
        return null;
      }
      // A colon with no digits before it is a ::, which may occur only once. doubleColonIndex
      // records where the gap belongs.
      if (!sawDigit) {
        if (doubleColonIndex != -1) {
          return null;
        }
        groupStart = nextIndex;
        doubleColonIndex = rawIndex;
        continue;
      }
      if (nextIndex == separatorIndex) {
        return null;
      }
      if (rawIndex + 2 > rawBytes.length) {
        return null;
      }
      rawBytes[rawIndex++] = (byte) ((groupValue >> 8) & 0xFF);
      rawBytes[rawIndex++] = (byte) (groupValue & 0xFF);
      groupStart = nextIndex;
      groupValue = 0;
      sawDigit = false;
    }
    if (sawDigit) {
      if (rawIndex + 2 > rawBytes.length) {
        return null;
      }
      rawBytes[rawIndex++] = (byte) ((groupValue >> 8) & 0xFF);
      rawBytes[rawIndex++] = (byte) (groupValue & 0xFF);
    }
    // Example: 1::2 gives the bytes 00 01 00 02 with the gap at 2, and the last two bytes move to
    // positions 14 and 15.
    if (doubleColonIndex != -1) {
      // move the bytes after "::" to the end and zero-fill the gap
      int shiftCount = rawIndex - doubleColonIndex;
      // A :: when all 16 bytes are already filled would stand for no group, so it is rejected.
      if (rawIndex == 16) {
        return null;
      }
      for (int i = 1; i <= shiftCount; i++) {
        int fromIndex = doubleColonIndex + shiftCount - i;
        rawBytes[16 - i] = rawBytes[fromIndex];
        rawBytes[fromIndex] = 0;
      }
      rawIndex = 16;
    }
    if (rawIndex != 16) {
      return null;
    } else {
      // An IPv4-mapped address is returned as its four IPv4 bytes.
      byte[] ipv4Address = extractIpv4FromMapped(rawBytes);
      if (ipv4Address != null) {
        return ipv4Address;
      } else {
        return rawBytes;
      }
    }
  }

  private static byte[] extractIpv4FromMapped(byte[] data) {
    if (isIpv4MappedIpv6(data)) {
      byte[] address = new byte[4];
      System.arraycopy(data, 12, address, 0, 4);
      return address;
    }
    return null;
  }

  /**
   * The mapped form is ten zero bytes, then two 0xFF bytes, then the IPv4 address.
   */
  private static boolean isIpv4MappedIpv6(byte[] addr) {
    return addr.length >= 16
        && addr[0] == 0
        && addr[1] == 0
        && addr[2] == 0
        && addr[3] == 0
        && addr[4] == 0
        && addr[5] == 0
        && addr[6] == 0
        && addr[7] == 0
        && addr[8] == 0
        && addr[9] == 0
        && addr[10] == (byte) 0xFF
        && addr[11] == (byte) 0xFF;
  }
}
