/*
 * Gson model of a coin balance list. Each item carries its kind, its display name and a count held
 * as a long.
 */
package app.pay.model.coin;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CoinListResponse {

    @SerializedName("coin_list")
    public List<CoinItem> coinList;

    public static class CoinItem {

        @SerializedName("coin_kind")
        public String coinKind;

        @SerializedName("coin_name")
        public String coinName;

        @SerializedName("num")
        public long num;

    }

}
