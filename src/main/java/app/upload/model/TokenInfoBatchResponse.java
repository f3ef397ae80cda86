/*
 * Envelope around a token list. getTokenInfo returns the first entry, or null when the list is
 * null or empty.
 */
package app.upload.model;

import java.util.List;

public class TokenInfoBatchResponse extends ApiResponse<List<TokenInfo>> {
    public TokenInfo getTokenInfo() {
        return response != null && !response.isEmpty() ? response.get(0) : null;
    }
}
