/*
 * Envelope typed to a list of token infos, with no accessor of its own.
 */
package app.upload.model;

import java.util.List;

public class TokenListResponse extends ApiResponse<List<TokenInfo>> {
}
