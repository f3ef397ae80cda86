package p.a.t.request;

/**
 * 请求进度监听
 *
 */
public interface ProgressCallback {

    /**
     * @param total    总量
     * @param current  当前已完成量
     * @param isFinish 是否完成
     * @param tag      请求体标记
     */
    void onProgress(long total, long current, boolean isFinish, int tag);
}
