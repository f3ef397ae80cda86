/*
 * Measures how reachable a literal IP address is by running an external ping process and timing
 * it. ping checks whether the string is IPv4 or IPv6 and picks the matching runner; any other
 * text, an exception, or output without a reply gives -1.
 */
package app.httpdns;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import app.log.Logger;
import net.valteren.IpAddressUtils;

public class Pinger {

    /**
     * The returned time is wall-clock milliseconds from starting the process to its exit, so it
     * includes process start-up, not just the network round trip. The output is read only after
     * the process exits.
     */
    private static int runPing( final String cmd) throws Exception {
        Runtime runtime = Runtime.getRuntime();
        String ping = cmd.trim();
        long s = System.currentTimeMillis();
        Process process = runtime.exec(ping);
        process.waitFor();
        long e = System.currentTimeMillis();
        InputStream is = process.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder result = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        reader.close();
        String msg = result.toString().toLowerCase(Locale.ROOT).trim();
        if (hasReply(msg)) {
            return (int) (e - s);
        }
        return -1;
    }

    private static boolean hasReply(String msg) {
        // A reply is recognised by the text "bytes from " appearing after the first character of
        // the lower-cased output.
        return !TextUtils.isEmpty(msg) && msg.indexOf("bytes from ") > 0;
    }

    public static int ping(String host) {
        if (IpAddressUtils.isIpv4Address(host)) {
            return pingIpv4(host);
        } else if (IpAddressUtils.isIpv6Address(host)) {
            return pingIpv6(host);
        }
        Logger.warn("Ping", "found a invalid ip: " + host);
        return -1;
    }

    private static int pingIpv4(String host) {
        try {
            String cmd = "" + host;
            return runPing(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private static int pingIpv6(String host) {
        try {
            String cmd = "" + host;
            return runPing(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
