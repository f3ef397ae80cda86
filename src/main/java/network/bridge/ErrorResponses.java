/*
 * Keeps fixed error descriptors and a helper that sends one through a MethodChannel result, with
 * the caller's extra text as details.
 */
package network.bridge;

import io.flutter.plugin.common.MethodChannel;

import org.jetbrains.annotations.NotNull;

class ErrorResponses {

    public static class ErrorInfo {

        final String code;
        final String message;

        /**
         * The code is stored as a decimal string, the form Result.error takes, so paramError's
         * code becomes "-10000".
         */
        ErrorInfo(long code, String message) {
             this.code = String.valueOf(code);
             this.message = message;
        }
    }


    public static final ErrorInfo paramError = new ErrorInfo(-10000 , "参数错误");

    static void replyError(@NotNull MethodChannel.Result result, @NotNull ErrorInfo errorInfo, @NotNull String errorMsgExtra) {
        result.error(errorInfo.code, errorInfo.message, errorMsgExtra );
    }

}
