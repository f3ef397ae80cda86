/*
 * Helpers that build the encoded key used for tracking. xorChars masks each character with a fixed
 * value. buildTrackKey joins a timestamp, an optional path head and a path code with masked
 * separators, then encodes the result with TrackEncoder.
 */
package app.tracker.codec;

import android.text.TextUtils;

import app.tracker.event.TrackEncoder;

public class StringCodecUtil {
    //对每个字符与20000做异或
    public static String xorChars(String s) {
        // XOR with the same value is its own inverse, so applying this twice returns the input;
        // for example 'A' (65) becomes 65 ^ 20000 = 20065.
        char[] charArray = s.toCharArray();
        int n = 20000;
        for(int i=0;i < charArray.length;i++){
            charArray[i] ^= n;
        }
        return new String(charArray);
    }

    // 按mdPathHead的长度拼接后编码
    public static String buildTrackKey(long ts, String mdPathHead, String mdPathCode) {
        String wrap;
        // Heads longer than four characters get one separator before the code. Non-empty heads of
        // up to four characters also get a trailing segment, and a null or empty head is left out
        // entirely. For example, "abcde" takes the first branch and "abcd" the second.
        if (!TextUtils.isEmpty(mdPathHead) && mdPathHead.length() > 4) {
            wrap = String.valueOf(ts) + mdPathHead + xorChars("") + mdPathCode;
        } else if (!TextUtils.isEmpty(mdPathHead) && mdPathHead.length() <= 4) {
            wrap = String.valueOf(ts) + mdPathHead + xorChars("") + mdPathCode + xorChars("");
        } else {
            wrap = String.valueOf(ts) + xorChars("") + mdPathCode + xorChars("");
        }
        // The string is turned into bytes with the platform default charset before TrackEncoder
        // encodes it.
        String eCode = TrackEncoder.encode(wrap.getBytes());
        return eCode;
    }
}
