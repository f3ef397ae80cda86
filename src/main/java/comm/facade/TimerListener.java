/*
 * Receives timer resets and delays, the delay given as a long.
 */
package comm.facade;

public interface TimerListener {

    void onReset();

    void onDelay(long time);
}
