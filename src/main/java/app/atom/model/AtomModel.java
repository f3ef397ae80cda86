/*
 * Holds common request parameters as string fields plus an extras map, and renders them in several
 * forms. toString gives a plain query string and toMap gives a map. toAliasedMap and
 * toAliasedQueryString replace five device keys with Codec-encoded entries under alias names.
 * toJsonParams builds a JsonParams from toMap. toMap is the source for every map-based form, while
 * both query-string methods list the fields directly and then add extras through appendExtras.
 * Fields default to empty strings; uid and sid share the ids array and read null until stored.
 */
package app.atom.model;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.atom.model.util.Codec;
import app.log.Logger;

public class AtomModel {
    // [0]: uid, [1]: sid
    protected volatile String[] ids = new String[2];

    // 参数映射表
    private final Map<String, String> paramAliases = new HashMap<>();

    {
        // Runs in the instance initializer, so every instance has the table before any constructor
        // body. Keys are toMap keys; values are the names those entries are sent under once
        // Codec-encoded.
        paramAliases.put("devi", "evid");
        paramAliases.put("imsi", "msid");
        paramAliases.put("imei", "meid");
        paramAliases.put("icc", "eicc");
        paramAliases.put("aid", "eaid");
    }

    protected String lc = "";
    protected String cv = "";
    protected String cc = "";
    protected String devi = "";

    protected String conn = "";
    protected String aid = "";
    protected String userAgent = "";

    protected String vv = "";
    protected String osVersion = "";
    protected String proto = "";

    protected String logid = "";
    protected String smid = "";

    protected String mtid = "";
    protected String mtxid = "";

    protected String imsi = "";
    protected String imei = "";
    protected String icc = "";

    protected String oaid = "";

    protected String afid = "";

    protected String sourceInfo = "";

    protected String devName = "";

    protected String ikAppId = "";

    protected String atid = "";

    protected String ndid = "";

    protected String ongd = "";
    protected String lcaLang = "";
    protected String lcaCoun = "";

    // 设备信息
    protected String ram = "";
    protected String cpu = "";

    // 自定义的可扩展字段
    protected final Map<String, String> extras = new ConcurrentHashMap<>();

    protected String appName = "";

    // 位置、系统地区与语言、应用token
    protected String latitude = "";
    protected String longitude = "";
    protected String country = "";
    protected String language = "";
    protected String token = "";

    public String getAfid() {
        return afid;
    }

    public String getAid() {
        return aid;
    }

    public String getIkAppId() {
        return ikAppId;
    }

    public String getAppName() {
        return appName;
    }

    public String getCc() {
        return cc;
    }

    public String getCv() {
        return cv;
    }

    /**
     * Returns a copy, so callers cannot change the mapping the alias methods use.
     */
    public Map<String, String> getAliases() {
        return new HashMap<>(paramAliases);
    }


    public String getEncodedDevi() {
        return Codec.encode(devi);
    }

    public String getImei() {
        return imei;
    }

    public String getIcc() {
        return icc;
    }

    public String getLc() {
        return lc;
    }

    public String getLcaCoun() {
        return lcaCoun;
    }

    public String getLcaLang() {
        return lcaLang;
    }

    public String getLogid() {
        return logid;
    }

    public String getMtid() {
        return mtid;
    }

    public String getMtxid() {
        return mtxid;
    }

    public String getNdid() {
        return ndid;
    }

    public String getOaid() {
        return oaid;
    }

    public String getSmid() {
        return smid;
    }

    public String getSourceInfo() {
        return sourceInfo;
    }

    /**
     * Slot 0 of ids; null until a value is stored there.
     */
    public String getUid() {
        return ids[0];
    }

    public String getImsi() {
        return imsi;
    }

    public Map<String, String> getParamsMap() {
        return toMap();
    }

    public String getSessionId() {
        return ids[1];
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Same field as getCv.
     */
    public String getClientVersion() {
        return cv;
    }

    public String getDeviceId() {
        return devi;
    }

    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Same field as getCc.
     */
    public String getChannel() {
        return cc;
    }

    public String getCountryCode() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getNetworkType() {
        return conn;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        // The array reference is read once into a local, so uid and sid printed together come from
        // the same array even if another thread replaces the field meanwhile.
        final String[] ids = this.ids;

        // afid is added only when non-empty. Only ua, mtid, mtxid, smid, logid and afid are
        // URL-encoded; the rest go in as they are. A null uid or sid is written as the text
        // "null".
        String afidExtra = TextUtils.isEmpty(afid) ? "" : "&afid=" + urlEncode(afid);
        buffer.append("lc=").append(lc)
                .append("&").append("cv=").append(cv)
                .append("&").append("cc=").append(cc)
                .append("&").append("ua=").append(urlEncode(userAgent))
                .append("&").append("uid=").append(ids[0])
                .append("&").append("sid=").append(ids[1])
                .append("&").append("devi=").append(devi)
                .append("&").append("imsi=").append(imsi)
                .append("&").append("imei=").append(imei)
                .append("&").append("icc=").append(icc)
                .append("&").append("conn=").append(conn)
                .append("&").append("vv=").append(vv)
                .append("&").append("aid=").append(aid)
                .append("&").append("osversion=").append(osVersion)
                .append("&").append("mtid=").append(urlEncode(mtid))
                .append("&").append("mtxid=").append(urlEncode(mtxid))
                .append("&").append("proto=").append(proto)
                .append("&smid=").append(urlEncode(smid))
                .append("&logid=").append(urlEncode(logid))
                .append("&cpu=").append(cpu)
                .append("&ram=").append(ram)
                .append("&ndid=").append(ndid)
                .append("&source_info=").append(sourceInfo)
                .append("&dev_name=").append(devName)
                .append("&oaid=").append(oaid)
                .append("&ik_appid=").append(ikAppId)
                .append("&atid=").append(atid)
                .append("&ongd=").append(this.ongd)
                .append("&lca_lang=").append(lcaLang)
                .append("&lca_coun=").append(lcaCoun)
                .append(afidExtra);

        // Extras follow the fixed fields, so an extra named like a fixed key appears twice in the
        // string.
        appendExtras(buffer);
        return buffer.toString();
    }

    public JsonParams toJsonParams() {

        final JsonParams jsonParams = new JsonParams();
        // Holds the plain toMap result, not aliased keys. JsonParams.put drops null values, so an
        // unset uid or sid is left out.
        final Map<String, String> aliasesMap = toMap();
        final Set<String> keys = aliasesMap.keySet();

        for (final String key : keys) {
            jsonParams.put(key, aliasesMap.get(key));
        }

        return jsonParams;
    }

    public Map<String, String> toMap() {

        final HashMap<String, String> parameters = new HashMap<>();
        final String[] ids = this.ids;

        parameters.put("lc", lc);
        parameters.put("cv", cv);
        parameters.put("cc", cc);
        parameters.put("ua", userAgent);
        parameters.put("uid", ids[0]);
        parameters.put("sid", ids[1]);

        parameters.put("devi", devi);

        parameters.put("imsi", imsi);
        parameters.put("imei", imei);
        parameters.put("icc", icc);
        parameters.put("conn", conn);
        parameters.put("vv", vv);
        parameters.put("aid", aid);
        parameters.put("osversion", osVersion);
        parameters.put("proto", proto);
        parameters.put("smid", smid);
        parameters.put("mtid", mtid);
        parameters.put("mtxid", mtxid);
        parameters.put("logid", logid);
        parameters.put("cpu", cpu);
        parameters.put("ram", ram);
        parameters.put("ndid", ndid);
        parameters.put("source_info", sourceInfo);
        parameters.put("dev_name", devName);
        parameters.put("oaid", oaid);
        parameters.put("ik_appid", ikAppId);
        parameters.put("atid", atid);
        parameters.put("ongd", ongd);
        parameters.put("lca_lang", lcaLang);
        parameters.put("lca_coun", lcaCoun);

        // Same rule as the query strings: afid appears only when non-empty.
        if (!TextUtils.isEmpty(afid)) {
            parameters.put("afid", afid);
        }
        // Extras are copied last, so an extra keyed like a fixed parameter, such as "cv", replaces
        // that value in the map.
        parameters.putAll(extras);
        return parameters;
    }

    public Map<String, String> toAliasedMap() {
        final Map<String, String> commonParams = toMap();
        // 进行参数映射
        Set<String> keys = paramAliases.keySet();
        // toMap always contains all five alias keys. Each raw entry is removed and its
        // Codec-encoded value is stored under the alias, so "devi" becomes "evid". An extra
        // already named like an alias gets overwritten.
        for (final String key : keys) {
            if (!commonParams.containsKey(key)) {
                continue;
            }
            String alias = paramAliases.get(key);
            // Skips a key mapped to itself: putting and then removing the same key would delete
            // the only entry.
            if (key == null || alias == null || key.equals(alias)) {
                continue;
            }

                commonParams.put(alias, Codec.encode(commonParams.get(key)));
                commonParams.remove(key);

        }
        return commonParams;
    }

    public String toAliasedQueryString() {
        final StringBuffer buffer = new StringBuffer();
        final String[] ids = this.ids;

        String afidExtra = TextUtils.isEmpty(afid) ? "" : "&afid=" + urlEncode(afid);
        // Same layout as toString, but devi, imsi, imei, icc and aid are left out here. They are
        // sent only under the alias names appended below.
        buffer.append("lc=").append(lc)
                .append("&").append("cv=").append(cv)
                .append("&").append("cc=").append(cc)
                .append("&").append("ua=").append(urlEncode(userAgent))
                .append("&").append("uid=").append(ids[0])
                .append("&").append("sid=").append(ids[1])
                .append("&").append("conn=").append(conn)
                .append("&").append("vv=").append(vv)
                .append("&").append("osversion=").append(osVersion)
                .append("&").append("mtid=").append(urlEncode(mtid))
                .append("&").append("mtxid=").append(urlEncode(mtxid))
                .append("&").append("proto=").append(proto)
                .append("&smid=").append(urlEncode(smid))
                .append("&logid=").append(urlEncode(logid))
                .append("&cpu=").append(cpu)
                .append("&ram=").append(ram)
                .append("&ndid=").append(ndid)
                .append("&source_info=").append(sourceInfo)
                .append("&dev_name=").append(devName)
                .append("&oaid=").append(oaid)
                .append("&ik_appid=").append(ikAppId)
                .append("&atid=").append(atid)
                .append("&ongd=").append(this.ongd)
                .append("&lca_lang=").append(lcaLang)
                .append("&lca_coun=").append(lcaCoun)
                .append(afidExtra);

        // 别名uri参数拼接
        Map<String, String> allParams = toMap();
        // Walks every toMap entry, extras included, and appends only those with an alias. Order
        // follows HashMap iteration, and Codec output is appended without URL encoding.
        Set<String> keys = allParams.keySet();
        for (final String key : keys) {
            if (paramAliases.containsKey(key)) {
                String alias = paramAliases.get(key);
                String value = Codec.encode(allParams.get(key));
                buffer.append("&").append(alias).append("=").append(value);
            }
        }

        appendExtras(buffer);
        return buffer.toString();
    }

    /**
     * Each non-null key adds key=value without URL encoding, and a null value becomes empty. The
     * '&' is skipped only while the buffer is still empty.
     */
    private void appendExtras(StringBuffer stringBuffer) {
        if (extras != null && !extras.isEmpty()) {
            final Set<String> keys = extras.keySet();
            for (final String key : keys) {
                if (key != null) {
                    String value = extras.get(key);
                    if (stringBuffer.length() > 0) {
                        stringBuffer.append("&");
                    }
                    stringBuffer.append(key).append("=").append(value == null ? "" : value);
                }
            }
        }
    }

    /**
     * On any exception it logs and returns the input unencoded, so the caller still gets a value
     * to append.
     */
    private String urlEncode(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (Exception e) {
            Logger.error("AtomModel", "paramEncoder Error: " + string);
        }
        return string;
    }
}
