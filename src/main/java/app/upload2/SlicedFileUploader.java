/*
 * Drives a complete sliced upload as a chain of asynchronous steps, each started from the previous
 * step's success callback. The steps are: initialise and get permission, create a session, fetch
 * per-block tokens, upload the blocks, complete the multipart upload, then commit the ETag XML.
 * The first failure at any step ends the chain with that step's code and message. Every listener
 * call is posted to the main looper, so the listener never runs on network or worker threads.
 */
package app.upload2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import app.log.Logger;
import app.network.NetworkManager;
import app.upload.model.TokenInfo;
import app.upload.model.UploadSession;
import app.upload.slice.BlockUploader;
import app.upload.slice.EtagCommitter;
import app.upload.slice.FragmentTokenFetcher;
import app.upload.slice.MultipartCompleter;
import app.upload.slice.ResultCallback;
import app.upload.slice.SessionCreator;
import app.upload.slice.UploadInitializer;

public class SlicedFileUploader {
    private OkHttpClient client;
    /**
     * Derived from client with a 120-second read timeout and no application interceptors. It is
     * used for session creation, block uploads and the ETag commit, while init, token fetch and
     * completion use client.
     */
    private OkHttpClient uploadClient;
    private int sliceSize;
    private String bizCode;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public SlicedFileUploader(String bizCode, int sliceSize) {
        this.bizCode = bizCode;
        this.sliceSize = sliceSize;
        this.client = NetworkManager.getInstance().getOkHttpClient();
        // Construction fails fast with IllegalStateException when the shared network manager has
        // no client yet.
        if (null == client) {
            throw new IllegalStateException("请先初始化 IKNetworkManager");
        }
        OkHttpClient.Builder  builder = this.client.newBuilder();
        builder.readTimeout(120,TimeUnit.SECONDS);
        // Removes application interceptors from the derived client only; network interceptors are
        // left as they are.
        builder.interceptors().clear();
        this.uploadClient = builder.build();

    }

    public void upload(String fileName, final String filePath, final UploadListener listener) {
        // onStart is posted before validation, so a listener can see onStart followed at once by
        // onError.
        mainHandler.post(listener::onStart);
        if (TextUtils.isEmpty(filePath)) {
            mainHandler.post(() -> {
                Logger.error("SlicedFileUploader", "File path is empty !!");
                listener.onError(1002,"file path is empty!");
            });
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            mainHandler.post(() -> {
                Logger.error("SlicedFileUploader", "File not exist: " + filePath);
                listener.onError(1001,"no such file!");
            });
            return;
        }
        // Empty files must be rejected here. Zero bytes would give zero slices, BlockUploader's
        // loop would never run, and the chain would stop without any success or error callback.
        if (file.length() == 0) {
            mainHandler.post(() -> {
                Logger.error("SlicedFileUploader", "空文件，拒绝上传0字节的文件");
                listener.onError(1003,"the file is empty");
            });
            return;
        }
        // 初始化，去 server 拿上传权限
        new UploadInitializer(client).init(bizCode, fileName, new ResultCallback<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo result) {
                initUpload(filePath, result, listener);
            }

            @Override
            public void onError(int code, String message) {
                mainHandler.post(() -> listener.onError(code,message));
            }
        });
    }

    private void initUpload(String filePath, TokenInfo result, UploadListener listener) {
        new SessionCreator(uploadClient).create(result, new ResultCallback<UploadSession>() {
            @Override
            public void onSuccess(UploadSession session) {
                // The initial TokenInfo is carried forward because its effectUrl is what onSuccess
                // finally reports.
                fetchFragmentTokens(filePath, session, result, listener);
            }

            @Override
            public void onError(int code, String message) {
                mainHandler.post(() -> listener.onError(code,message));
            }
        });
    }

    private void fetchFragmentTokens(String filePath, UploadSession session, TokenInfo result, UploadListener listener) {
        new FragmentTokenFetcher(client, sliceSize).fetchTokens(filePath, bizCode, session, new FragmentTokenFetcher.TokenCallback() {

            @Override
            public void onTokens(File file, int sliceNumber, int sliceSize, List<TokenInfo> tokens) {
                // This sliceSize is the value passed back by the fetcher, equal to this object's
                // field.
                uploadFragments(file, sliceNumber, sliceSize, result, session, tokens, listener);
            }

            @Override
            public void onError(int code, String message) {
                mainHandler.post(() -> listener.onError(code,message));
            }
        });
    }

    private void uploadFragments(File file, int sliceNumber, int sliceSize, TokenInfo result, UploadSession session, List<TokenInfo> tokens, UploadListener listener) {
        new BlockUploader(uploadClient).upload(file, sliceNumber, sliceSize, tokens, new BlockUploader.BlockUploadCallback() {
            @Override
            public void onProgress(long total, long current) {
                // Each progress report is posted separately, so the main thread receives every
                // step in order.
                mainHandler.post(() -> listener.onProgress(total,current));
            }

            @Override
            public void onBlockUploaded(String effectInfo) {
                // Called once, with the completion XML built after the last block; that XML is
                // kept until the commit step.
                completeUpload(bizCode, effectInfo, result, session, listener);
            }

            @Override
            public void onError(int code, String message) {
                mainHandler.post(() -> listener.onError(code,message));
            }
        });
    }

    private void completeUpload(String bizCode, String effectInfo, TokenInfo result, UploadSession session, UploadListener listener) {
        new MultipartCompleter(client).complete(bizCode, session, new ResultCallback<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo finalInfo) {
                // 这里需要做应用放的 etag 提交
                commitEffect(effectInfo, result, finalInfo, listener);
            }

            @Override
            public void onError(int code, String message) {
                mainHandler.post(() -> listener.onError(code,message));
            }
        });
    }

    private void commitEffect(String effectInfo, TokenInfo result, TokenInfo finalToken, UploadListener listener) {
        new EtagCommitter(uploadClient).commit(effectInfo, finalToken, new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object response) {
                // Success reports the effectUrl from the initial token, not from finalToken.
                mainHandler.post(() -> listener.onSuccess(result.effectUrl));
            }

            @Override
            public void onError(int code, String message) {
                mainHandler.post(() -> listener.onError(code,message));
            }
        });
    }
}
