/*
 * Public fields named after the reply's JSON keys, with data nested as its own class.
 */
package app.core.log.upload.model;

/**
 * Reply of the log status query: {"dm_error":0,"data":{"status":1}}; status 1 asks for an upload.
 */
public class LogFetchResponse {
    public int dm_error;
    public String error_msg;
    public Data data;

    public static class Data {
        public int status;
    }
}
