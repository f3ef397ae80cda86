/*
 * Tests whether a string is an IPv4 or IPv6 address by parsing it into bytes, and each public
 * method only checks for a non-null result. parseIpv4 accepts one to four dot-separated decimal
 * parts, with the last part filling the remaining bytes. parseIpv6 reads hex groups with at most
 * one "::", an optional zone after '%', and a dotted IPv4 tail parsed by parseIpv4. An IPv4-mapped
 * result comes back as four bytes and still counts as IPv6.
 */
package net.valteren;

public class IpAddressUtils {
    public static boolean isIpv4Address(String ip) {
        return parseIpv4(ip) != null;
    }

    public static boolean isIpv6Address(String ip) {
        return parseIpv6(ip) != null;
    }

    private static byte[] parseIpv4(String ip) {
        byte[] octets = new byte[4];

        int length = ip.length();
        if (length == 0 || length > 15) {
            return null;
        }

        long result = 0;
        boolean isEmpty = true;
        int currentOctet = 0;

        for (int i = 0; i < length; ++i) {
            char character = ip.charAt(i);
            if (character == '.') {
                if (isEmpty) {
                    return null;
                }
                if (result < 0 || result > 255) {
                    return null;
                }
                if (currentOctet == 3) {
                    return null;
                }

                octets[currentOctet++] = (byte) (result & 0xff);
                result = 0;
                isEmpty = true;
            } else {
                int digit = Character.digit(character, 10);
                if (digit < 0) {
                    return null;
                }
                result = result * 10 + digit;
                isEmpty = false;
            }
        }

        if (isEmpty) {
            return null;
        }
        if (result < 0) {
            return null;
        }
        // The last part must fit the bytes left: below 2^32 with no dot, 2^24 after one, 2^16
        // after two, 256 after three.
        if (result >= 1L << (4 - currentOctet) * 8) {
            return null;
        }

        switch (currentOctet) {
            case 0:
                octets[0] = (byte) ((result >> 24) & 0xff);
                octets[1] = (byte) ((result >> 16) & 0xff);
                octets[2] = (byte) ((result >> 8) & 0xff);
                break;
            case 1:
                octets[1] = (byte) ((result >> 16) & 0xff);
                octets[2] = (byte) ((result >> 8) & 0xff);
                break;
            case 2:
                octets[2] = (byte) ((result >> 8) & 0xff);
                break;
            case 3:
                break;
            default:
                return octets;
        }
        octets[3] = (byte) ((result >> 0) & 0xff);
        return octets;
    }

    private static byte[] parseIpv6(String ip) {
        if (ip.length() < 2) {
            return null;
        }
        char[] parts = ip.toCharArray();

        byte[] ret = new byte[16];

        int segSize = 16;
        int end = parts.length;

        // The zone after '%' is excluded from parsing but must not be empty.
        int percent = ip.indexOf("%");
        if (percent == (end - 1)) {
            return null;
        }
        if (percent != -1) {
            end = percent;
        }

        int start = 0;
        // A leading colon is allowed only as part of "::"; skipping the first lets the second mark
        // the compression point.
        if (parts[0] == ':') {
            if (parts[1] != ':') {
                return null;
            }
            start = 1;
        }

        int ret_start = 0;
        int words = 0;
        boolean has_raw_bytes = false;
        int colon = -1;

        for (int i = start; i < end; ++i) {
            char c = parts[i];
            if (c == ':') {
                // A colon with no pending digits is the second half of "::"; a second "::" is
                // rejected.
                if (!has_raw_bytes) {
                    if (colon != -1) {
                        return null;
                    }
                    colon = ret_start;
                    start = i + 1;
                    continue;
                }
                // A trailing single colon is rejected, as is a group that would overflow 16 bytes.
                if (i + 1 == end) {
                    return null;
                }

                if (ret_start + 2 > segSize) {
                    return null;
                }
                ret[ret_start++] = ((byte) ((words >> 8) & 0xff));
                ret[ret_start++] = ((byte) (words & 0xff));

                words = 0;
                has_raw_bytes = false;
                start = i + 1;
                continue;
            }

            int val = Character.digit(c, 16);
            if (val != -1) {
                words <<= 4;
                words |= val;
                if (words > 0xffff) {
                    return null;
                }
                has_raw_bytes = true;
                continue;
            }

            // A '.' reparses from the start of the current group to end as IPv4, which needs
            // exactly three dots and four free bytes; the hex value gathered for this group is
            // dropped.
            if (c == '.' && (ret_start + 4) <= segSize) {
                String str = ip.substring(start, end);
                int indexOfDot = 0;
                int subNumOfDot = 0;
                while ((indexOfDot = str.indexOf('.', indexOfDot)) != -1) {
                    subNumOfDot++;
                    indexOfDot++;
                }
                if (subNumOfDot != 3) {
                    return null;
                }
                byte[] ipv4Bytes = parseIpv4(str);
                if (ipv4Bytes == null) {
                    return null;
                }

                for (int k = 0; k < 4; ++k) {
                    ret[ret_start++] = (ipv4Bytes[k]);
                }
                has_raw_bytes = false;
                break;
            }

            return null;
        }

        if (has_raw_bytes) {
            if (ret_start + 2 > segSize) {
                return null;
            }
            ret[ret_start++] = ((byte) ((words >> 8) & 0xff));
            ret[ret_start++] = ((byte) (words & 0xff));
        }

        if (colon != -1) {
            int l = ret_start - colon;
            if (ret_start == segSize) {
                return null;
            }

            for (int i = 1; i <= l; ++i) {
                int srcIndex = colon + l - i;
                ret[segSize - i] = ret[srcIndex];
                ret[srcIndex] = 0;
            }

            ret_start = segSize;
        }
        if (ret_start != segSize) {
            return null;
        }

        // Ten zero bytes followed by ff ff mark an IPv4-mapped address, and then only the last
        // four bytes are returned.
        byte[] ipv4Bytes = unwrapMappedIpv4(ret);
        if (ipv4Bytes != null) {
            return ipv4Bytes;
        }
        return ret;
    }

    private static byte[] unwrapMappedIpv4(byte[] input) {
        if (isIpv4Mapped(input)) {
            byte[] ipv4 = new byte[4];
            System.arraycopy(input, 12, ipv4, 0, 4);
            return ipv4;
        }
        return null;
    }

    private static boolean isIpv4Mapped(byte[] input) {
        if (input.length < 16) {
            return false;
        }
        return input[0] == 0 && input[1] == 0 && input[2] == 0 && input[3] == 0 &&
                input[4] == 0 && input[5] == 0 && input[6] == 0 && input[7] == 0 &&
                input[8] == 0 && input[9] == 0 && input[10] == -1 && input[11] == -1;

    }
}
