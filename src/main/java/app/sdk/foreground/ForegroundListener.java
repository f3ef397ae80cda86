/*
 * Callbacks that ForegroundTracker fires as its started-activity count leaves or returns to zero.
 */
package app.sdk.foreground;

/** Told when the app comes to the foreground (its first started activity) or goes to the background. */
public interface ForegroundListener {
    void onForeground();

    void onBackground();
}
