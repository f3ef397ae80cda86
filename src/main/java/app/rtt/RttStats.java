/*
 * Collects validated round-trip reports into bounded in-memory queues and derives a score and a
 * channel result from them. addRttReport rejects null input, near-zero RTT and non-positive sample
 * sizes, then storeReport files each accepted report into a per-type queue and into a shared
 * history queue. getScore hands a snapshot of the network samples to ScoreCalculator, and
 * getResult hands it a snapshot of the shared history; each caches its answer for 500 ms. One
 * eagerly created instance holds this state, and setContext must run before getContext returns a
 * usable Context.
 */
package app.rtt;

import android.content.Context;

import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.sdk.rtt.model.ChannelInfo;
import app.sdk.rtt.model.DnsReport;
import app.sdk.rtt.model.NetworkSample;
import app.sdk.rtt.model.RttEvent;
import app.sdk.rtt.model.RttReport;
import app.sdk.rtt.util.QueueUtil;
import app.sdk.rtt.util.RttLog;
import app.sdk.rtt.util.ScoreCalculator;

public class RttStats {

	public static final String TAG = "a";

	private boolean enabled = false;

	private Context context;

	private static RttStats instance = new RttStats();

	private final ConcurrentLinkedQueue<NetworkSample> sizeReports = new ConcurrentLinkedQueue<>();

	private final ConcurrentLinkedQueue<RttEvent> rttReports = new ConcurrentLinkedQueue<>();

	private final ConcurrentLinkedQueue<DnsReport> dnsReports = new ConcurrentLinkedQueue<>();

	/**
	 * Mixed history of every report storeReport accepted, passed a limit of 150 against 50 for
	 * each per-type queue.
	 */
	private final ConcurrentLinkedQueue<RttReport> allReports = new ConcurrentLinkedQueue<>();

	/**
	 * Cache slots for getScore and getResult; the time fields start at 0, so the first call always
	 * computes.
	 */
	private volatile int cachedScore;
	private volatile long cachedScoreTime;
	private volatile ChannelInfo cachedResult;
	private volatile long cachedResultTime;

	/**
	 * hide: singleton.
	 */
	private RttStats() {
	}


	public static RttStats getInstance() {
		return instance;
	}

	/**
	 * @param rttReport report
	 */
	public void addRttReport(RttReport rttReport) {
		if (rttReport == null) {
			RttLog.warn("rttReport can not be null.");
			return;
		}

		// The threshold is 0.0001 ms, so an rtt of 0 or any negative value never reaches a queue.
		if (rttReport.rtt < 0.0001d) {
			RttLog.warn("rtt is close to or below zero ms, just drop it as invalid data.");
			return;
		}

		boolean isNetworkSample = rttReport instanceof NetworkSample;
		if (isNetworkSample) {
			if ((((NetworkSample) rttReport).sizeInKB <= 0)) {
				RttLog.warn("sizeInKB is below zero, just drop it as invalid data.");
				return;
			}
		}

		storeReport(rttReport);
		if (isNetworkSample) {
			RttLog.debug(String.format(
					Locale.US,
					"add %s report, rtt: %.3fms  size: %.2fkb, waitTime: %.3fms",
					rttReport.type,
					rttReport.rtt,
					((NetworkSample) rttReport).sizeInKB,
					((NetworkSample) rttReport).waitTime
			));
		} else {
			RttLog.debug(String.format(
					Locale.US,
					"add %s report, rtt: %.3fms",
					rttReport.type,
					rttReport.rtt
			));
		}

	}

	public LinkedList<NetworkSample> getSizeReports() {
		return new LinkedList<>(sizeReports);
	}


	public int getScore() {
		long nowTime = System.currentTimeMillis();
		// Example: a score computed at 1000 ms is reused for a call at 1300 ms, while a call at
		// 1500 ms recomputes because the gap is no longer under 500.
		if (nowTime - cachedScoreTime < 500) {
			RttLog.debug("use last score.");
			return cachedScore;
		}

		LinkedList<NetworkSample> reports = getSizeReports();
		cachedScore = ScoreCalculator.calculateScore(nowTime, reports);
		cachedScoreTime = nowTime;

		return cachedScore;
	}


	public ChannelInfo getResult() {
		long nowTime = System.currentTimeMillis();
		if (nowTime - cachedResultTime < 500) {
			RttLog.debug("use last result.");
			return cachedResult;
		}

		// Works on the mixed history from allReports, not only on RttEvent entries.
		LinkedList<RttReport> reports = getRttReports();
		cachedResult = ScoreCalculator.calculateResult(nowTime, reports);
		cachedResultTime = nowTime;

		return cachedResult;
	}

	public LinkedList<RttReport> getRttReports() {
		return new LinkedList<>(allReports);
	}

	public boolean isEnabled() {
		return enabled;
	}

	private void storeReport(RttReport rttReport) {
		if (rttReport instanceof RttEvent) {
			QueueUtil.addLimited((RttEvent) rttReport, rttReports, 50);
		} else if (rttReport instanceof DnsReport) {
			QueueUtil.addLimited((DnsReport) rttReport, dnsReports, 50);
		} else if (rttReport instanceof NetworkSample) {
			QueueUtil.addLimited((NetworkSample) rttReport, sizeReports, 50);
		} else {
			// Other report types are dropped here and do not reach allReports either.
			return;
		}

		QueueUtil.addLimited(rttReport, allReports, 150);
	}


	public Context getContext() {
		if (context == null) {
			// Only logs; callers still receive null until setContext has run.
			RttLog.error("need init first to use this lib.");
		}
		return context;
	}

	public void setContext(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context can not be null.");
		}
		this.context = context;
	}

}
