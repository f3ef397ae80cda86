/*
 * Requests the token that signs completion of a multipart upload. It reuses
 * UploadInitializer.requestToken with one complete command built from the session.
 */
package app.upload.slice;

import java.util.Collections;

import okhttp3.OkHttpClient;

import app.upload.model.TokenInfo;
import app.upload.model.UploadCommand;
import app.upload.model.UploadSession;

/**
 * Asks the token service to sign the completion of a multipart upload; EtagCommitter sends the
 * part list with the token returned.
 */
public class MultipartCompleter {

    static final String CMD_COMPLETE = "complete";

    private OkHttpClient client;

    public MultipartCompleter(OkHttpClient client) {
        this.client = client;
    }

    public void complete(String bizCode, UploadSession session, ResultCallback<TokenInfo> callback) {
        // bizCode goes where requestToken expects the token URL, and the session's uploadId and
        // key fill the first two option slots.
        UploadInitializer.requestToken(client, bizCode, Collections.singletonList(
                new UploadCommand(CMD_COMPLETE, new UploadCommand.UploadOption(session.uploadId, session.key, null))),
                callback);
    }
}
