/*
 * Contract for monitors that report app visibility; onChanged gets true when the app moves to the
 * background.
 */
package tech.fenmeria.autotrack.monitor.callback;

public interface MonitorCallback {

    /**
     * 监听状态
     */
    void watch(StateListener stateListener);


    /**
     * 状态通知
     */
    interface StateListener{

        /**
         * 状态变化
         */
        void onChanged(boolean isBackground);

    }

}
