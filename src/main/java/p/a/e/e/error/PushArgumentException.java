/*
 * Unchecked IllegalArgumentException subtype that only passes its message to the superclass.
 */
package p.a.e.e.error;

/**
 * 无效的参数异常
 *
 */
public class PushArgumentException extends IllegalArgumentException{
    public PushArgumentException(String msg) {
        super(msg);
    }
}
