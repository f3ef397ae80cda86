/*
 * Turns timestamped rtt samples into a ChannelInfo. It keeps samples from the last five minutes,
 * takes their mean and standard deviation in one pass, and maps each onto a 0-100 score.
 */
package app.sdk.rtt.util;

import java.util.List;

import app.sdk.rtt.model.ChannelInfo;
import app.sdk.rtt.model.NetworkSample;
import app.sdk.rtt.model.RttReport;

/**
 * Scores from the reports of the last five minutes: the delay score falls from 100 at 0 ms to 0 at
 * 1000 ms mean rtt, the stability score likewise with the rtt's standard deviation.
 */
public final class ScoreCalculator {
    private static final long WINDOW_MS = 5 * 60 * 1000L;

    private ScoreCalculator() {
    }

    /** The number of HTTP samples of the window. */
    public static int calculateScore(long now, List<NetworkSample> reports) {
        int count = 0;
        for (NetworkSample sample : reports) {
            if (now - sample.time <= WINDOW_MS) {
                count++;
            }
        }
        return count;
    }

    public static ChannelInfo calculateResult(long now, List<RttReport> reports) {
        double sum = 0;
        double squares = 0;
        int n = 0;
        for (RttReport report : reports) {
            if (now - report.time <= WINDOW_MS) {
                sum += report.rtt;
                squares += report.rtt * report.rtt;
                n++;
            }
        }
        // With no recent samples, the result is zeros and unknown rather than a division by zero.
        if (n == 0) {
            return new ChannelInfo(0, 0, 0, "unknown");
        }
        double mean = sum / n;
        // Variance is the mean of squares minus the squared mean; rounding can make it slightly
        // negative, so it is clamped before sqrt. For example, 100 ms and 300 ms give mean 200 and
        // deviation 100.
        double deviation = Math.sqrt(Math.max(0, squares / n - mean * mean));
        String status = mean < 100 ? "good" : mean < 300 ? "normal" : "poor";
        // For that example: delay score 80, stability score 90, status normal.
        return new ChannelInfo((int) mean, score(mean), score(deviation), status);
    }

    private static int score(double millis) {
        return (int) Math.max(0, Math.min(100, 100 - millis / 10));
    }
}
