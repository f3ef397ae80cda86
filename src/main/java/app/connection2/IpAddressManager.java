package app.connection2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.conn.address.Address;
import app.conn.address.Ipv6Address;
import app.conn.address.PlainAddress;
import app.conn.util.ConnLog;
import app.conn.AppContext;
import app.json.JsonUtils;

/**
 * Static entry point over one IpCache keyed by protocol type. Reads hit memory first and fall back
 * to SharedPreferences.
 */
public class IpAddressManager {

    private final static String TAG = "IpManager";
    //保存所有地址列表, <type, hosts>
    private static final IpCache cache = new IpCache(AppContext.getContext());

    public static void updateIpList(String type, List<Address> hosts) {
        ConnLog.info(TAG, String.format("更新用户链接地址 %s host: %s", type, hosts));
        cache.putIps(type, hosts);
    }

    public static boolean hasNoIp(String type) {
        // The first call for a type loads that type from prefs and caches the result, even when it
        // is empty.
        return cache.getIps(type).isEmpty();
    }

    /**
     * 获取指定协议类型的地址列表
     */
    public static List<Address> getIpList(String type) {
        List<Address> ipList = cache.getIps(type);
        if (ipList.size() < 1) {
            ConnLog.warn(TAG, String.format("用户链接地址为空，未获取到地址(type=%s)", type));
        }
        return ipList;
    }

    public static boolean isCacheEmpty() {
        return cache.isEmpty();
    }

    public static void clearCache() {
        cache.clear();
    }


    // 保存协议地址
    public static class IpCache {

        //V4地址使用k-v分离保存方式，(主机地址:端口号;主机地址:端口号...)
        private static final String DEFAULT_V4_KEY = "Connection";
        private static final String V4_KEY_FORMAT = "%s_" + DEFAULT_V4_KEY;

        //V6地址使用json字符串形式保存
        private static final String DEFAULT_V6_KEY = "ConnectionV6";
        private static final String V6_KEY_FORMAT = "%s_" + DEFAULT_V6_KEY;

        private final Map<String, List<Address>> ipMap = new ConcurrentHashMap<>();

        private final SharedPreferences prefs;

        IpCache(Context context) {
            this.prefs = context.getSharedPreferences("connection", Context.MODE_PRIVATE);
        }

        private String v4Key(String protocol) {
            // "tcp" uses the bare key and any other type gets a prefix: "udp" gives
            // "udp_Connection".
            return "tcp".equals(protocol) ? DEFAULT_V4_KEY : String.format(V4_KEY_FORMAT, protocol);
        }

        private String v6Key(String protocol) {
            return "tcp".equals(protocol) ? DEFAULT_V6_KEY : String.format(V6_KEY_FORMAT, protocol);
        }

        private List<Address> loadV4Ips(String protocol) {
            List<Address> ips = null;
            String v4Key = v4Key(protocol);
            String ipStr = prefs.getString(v4Key, "");
            String[] adds = ipStr.split(";");
            for (String add : adds) {
                if (!TextUtils.isEmpty(add)) {
                    String[] items = add.split(":");
                    if (items.length >= 2) {
                        // The list is created before parsing, so an entry whose number fails to
                        // parse gives an empty list rather than null. The other entries are still
                        // kept.
                        if (ips == null) ips = new ArrayList<>();
                        try {
                            int port = Integer.parseInt(items[1]);
                            String host = items[0];
                            long valid = 0;
                            if (items.length >= 3) {
                                valid = Long.parseLong(items[2]);
                            }
                            ips.add(new Address(host, port, valid));
                        } catch (NumberFormatException e) {
                            ConnLog.warn(TAG, "addressV4 parse failed: " + ipStr);
                        }
                    }
                }
            }
            return ips;
        }

        /**
         * IPv6 addresses are stored as one JSON array. Returns null when the key is missing, the
         * value is empty, or the array is empty or could not be parsed.
         */
        private List<Address> loadV6Ips(String protocol) {
            List<Address> ips = null;
            String v6Key = v6Key(protocol);
            String json = prefs.getString(v6Key, "");
            if (!TextUtils.isEmpty(json)) {
                // The TypeToken keeps the generic element type that erasure would otherwise lose.
                Type type = new TypeToken<ArrayList<Address>>() {
                }.getType();
                ArrayList<Address> arrayList = JsonUtils.fromJson(json, type);
                if (arrayList != null && !arrayList.isEmpty()) {
                    ips = new ArrayList<>(arrayList);
                }
            }
            return ips;
        }

        /**
         * The caller's list goes into memory as given, with no copy. Both keys are then rebuilt
         * from this list, so addresses from an earlier put are not kept.
         */
        public void putIps(String protocol, List<Address> ips) {
            ipMap.put(protocol, ips);
            saveV6Ips(protocol, ips);
            saveV4Ips(protocol, ips);
        }

        private void saveV4Ips(String protocol, List<Address> ips) {
            StringBuilder builder = new StringBuilder();
            for (Address address : ips) {
                // Only PlainAddress entries are written here. loadV4Ips parses them back, so their
                // toString must stay in the host:port[:valid] form.
                if (address instanceof PlainAddress) {
                    builder.append(address.toString()).append(";");
                }
            }

            String newIps = builder.toString();
            String v4Key = v4Key(protocol);
            String oldIps = prefs.getString(v4Key, "");
            // The prefs write is skipped when the value is unchanged.
            if (!oldIps.equals(newIps)) {
                prefs.edit().putString(v4Key, newIps).apply();
            }
        }

        private void saveV6Ips(String protocol, List<Address> ips) {
            List<Ipv6Address> ipv6Addresses = new ArrayList<>();
            for (Address ip : ips) {
                if (ip instanceof Ipv6Address) {
                    ipv6Addresses.add((Ipv6Address) ip);
                }
            }
            String newValue = JsonUtils.toJson(ipv6Addresses);
            String v6Key = v6Key(protocol);
            String oldValue = prefs.getString(v6Key, "");
            if (!oldValue.equals(newValue)) {
                prefs.edit().putString(v6Key, newValue).apply();
            }
        }

        /**
         * On a memory miss, the v6 and v4 lists are merged and shuffled once. The result is cached
         * even when empty, so prefs are not read again until the next put or clear.
         */
        public List<Address> getIps(String protocol) {
            List<Address> ips = ipMap.get(protocol);
            if (ips != null) return ips;
            List<Address> mix = new ArrayList<>();

            List<Address> v4 = loadV4Ips(protocol);
            List<Address> v6 = loadV6Ips(protocol);

            if (v6 != null && !v6.isEmpty()) {
                mix.addAll(v6);
            }

            if (v4 != null && !v4.isEmpty()) {
                mix.addAll(v4);
            }

            // The order is random per load and then stays fixed for this process.
            Collections.shuffle(mix);
            ipMap.put(protocol, mix);
            return mix;
        }

        public boolean isEmpty() {
            boolean isEmpty;
            try {
                // Any key in the "connection" prefs file counts as not empty. A failure while
                // reading counts as empty.
                isEmpty = ipMap.isEmpty() && (prefs.getAll() == null || prefs.getAll().isEmpty());
            } catch (Exception e) {
                isEmpty = true;
            }
            return isEmpty;
        }

        @SuppressLint("ApplySharedPref")
        public void clear() {
            ipMap.clear();
            // commit() writes synchronously, so the cleared file is on disk before this returns.
            prefs.edit().clear().commit();
        }

    }

}
