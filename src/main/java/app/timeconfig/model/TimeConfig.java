/*
 * Gson data model of the server's time and connection configuration, with nested types for HTTP
 * DNS hosts, IPv6 and QUIC endpoints and access strategies. Of these fields, the fetcher reads
 * only httpdns_refresh_timeout and dm_error: it treats the first as seconds and applies it only
 * when dm_error is 0.
 */
package app.timeconfig.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimeConfig {

	public int link_session;
	public int heartbeat_interval;
	public int handshake_timeout;
	/**
	 * SerializedName binds the field to a differently named JSON key, here uaconnect_timeout, so
	 * renaming the field alone keeps parsing intact.
	 */
	@SerializedName("uaconnect_timeout")
	public int connect_timeout;
	@SerializedName("ua_login_timeout")
	public int login_timeout;
	public int subscribe_timeout;
	@SerializedName("sa_backup_readtimeout")
	public int backup_read_timeout;
	@SerializedName("sa_backup_connect_timeout")
	public int backup_connect_timeout;
	public boolean httpdns_switch;
	public String[] single_backup_uri;
	public ArrayList<HttpDnsHost> httpdns_hostnames;
	public ArrayList<String> single_ips;
	public AccessStrategy service_access_strategy;
	public ArrayList<Ipv6Entry> link_ipv6s;
	public int httpdns_refresh_timeout;
	public int httpdns_buffer;
	public QuicConfig quic;
	public int dm_error;

	/**
	 * These initial values apply when the JSON omits the keys, since Gson creates the object
	 * through its no-argument constructor.
	 */
	public String error_msg = "";
	public long maidian_merge_interval;
	public long qos_cache_timeout;
	public long qos_ack_interval;

	public boolean httpdns_ipv6_first = true; // 域名是否优先使用IPv6。
	/**
	 * Leeway values are kept as strings, here "25" and "0.2".
	 */
	public String httpdns_ipv6_leeway = String.valueOf(25);
	public String httpdns_ipv6_leeway_percent = String.valueOf(0.2);

	public static class HttpDnsHost {
		public String hostname;
		public ArrayList<String> ip;
		public ArrayList<String> ipv6;
	}

	public static class Ipv6Entry {
		public String ipv6;
		public String port;
	}

	public static class QuicConfig {
		public ArrayList<QuicEndpoint> ipv4;
		public ArrayList<QuicEndpoint> ipv6;
		public int score;

		public static class QuicEndpoint {
			public String ip;
			public String port;
		}
	}

	public static class AccessStrategy {

		public AccessInfo info;
		public ArrayList<String> mode;

		public static class AccessInfo {
			public H3Config h3;
			public LinkConfig link;

			public static class H3Config {
				public boolean enable;
				public ArrayList<String> hosts;
				public ArrayList<String> keys;
			}

			public static class LinkConfig {
				public boolean enable;
				public ArrayList<String> hosts;
				public ArrayList<String> keys;
				public long failure_limit;
				public long silence_period;
			}
		}
	}
}
