/*
 * Gson model of one page of coin records, together with a page token and a has-more flag. Each
 * record mirrors its JSON keys; num is a long, back is an int, and the timestamps are kept as
 * strings.
 */
package app.pay.model.coin;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CoinRecordPage {

    @SerializedName("records")
    public List<CoinRecord> records;

    @SerializedName("page_token")
    public String pageToken;

    /**
     * This primitive stays false when the key is absent from the JSON.
     */
    @SerializedName("has_more")
    public boolean hasMore;

    public static class CoinRecord {

        @SerializedName("order_id")
        public String orderId;

        @SerializedName("coin_kind")
        public String coinKind;

        @SerializedName("coin_name")
        public String coinName;

        @SerializedName("num")
        public long num;

        @SerializedName("source")
        public String source;

        @SerializedName("source_desc")
        public String sourceDesc;

        @SerializedName("back")
        public int back;

        @SerializedName("extra")
        public String extra;

        @SerializedName("create_time")
        public String createTime;

        @SerializedName("update_time")
        public String updateTime;

    }

}
