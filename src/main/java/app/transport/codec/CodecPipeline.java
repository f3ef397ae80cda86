/*
 * Holds two ordered stage lists and runs one of them over a value for a channel, then casts the
 * final result to the wire type R or to the message type T.
 */
package app.transport.codec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.conn.util.ConnLog;
import app.transport.AHChannel;

/**
 * Encoders turn an outbound message into bytes, decoders turn bytes into a message, each stage
 * taking the previous stage's result. A stage that fails drops the message.
 */
public class CodecPipeline<R, T> {

    /** One step of encoding or decoding. */
    public interface Stage {
        Object apply(AHChannel<?> channel, Object input) throws Exception;
    }

    /**
     * Copy-on-write lists, so stages can be added while another thread runs the pipeline, which
     * then works on a snapshot.
     */
    private final List<Stage> encoders = new CopyOnWriteArrayList<>();
    private final List<Stage> decoders = new CopyOnWriteArrayList<>();

    public void addEncoder(Stage encoder) {
        encoders.add(encoder);
    }

    public void addDecoder(Stage decoder) {
        decoders.add(decoder);
    }

    @SuppressWarnings("unchecked")
    public R handleOutBoundData(AHChannel<?> channel, T message) {
        return (R) run(encoders, channel, message);
    }

    @SuppressWarnings("unchecked")
    public T handleInBoundData(AHChannel<?> channel, R data) {
        return (T) run(decoders, channel, data);
    }

    private Object run(List<Stage> stages, AHChannel<?> channel, Object input) {
        Object value = input;
        try {
            for (Stage stage : stages) {
                // Checked before each stage: with stages A and B, a null from A skips B and
                // returns null. With no stages, the input comes back unchanged.
                if (value == null) {
                    return null;
                }
                value = stage.apply(channel, value);
            }
            return value;
        } catch (Exception e) {
            ConnLog.error("CodecPipeline", String.format("[%s] codec failed", channel.getId()), e);
            return null;
        }
    }
}
