package com.norvenia.photolab.client;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The web image search API behind the photo chooser's web tabs.
 */
public interface ImageSearchAPI {

    @GET("search")
    Call<SearchResult> search(@Query("tab") String tab, @Query("q") String query,
                              @Query("offset") int offset, @Query("count") int count);

    @GET("tags")
    Call<List<Tag>> tags(@Query("tab") String tab);

    class SearchItem {
        @SerializedName("thumbnailUrl")
        public String thumbnailUrl;
        @SerializedName("contentUrl")
        public String contentUrl;
        /**
         * Hex RGB without '#', e.g. "FF0000".
         */
        @SerializedName("accentColor")
        public String accentColor;
    }

    class SearchResult {
        @SerializedName("value")
        public List<SearchItem> value;
        /**
         * The social account of the celebrity searched for, if any.
         */
        @SerializedName("social_account")
        public String socialAccount;
    }

    class Tag {
        @SerializedName("tag")
        public String tag;
    }

    /**
     * The celebrity an image was found for, carried along with the image as JSON.
     */
    class Celebrity {
        @SerializedName("social_account")
        public String socialAccount;
        @SerializedName("query")
        public String query;

        /**
         * Null when there is neither an account nor a query.
         */
        public static String toJson(String socialAccount, String query) {
            if (TextUtils.isEmpty(socialAccount) && TextUtils.isEmpty(query)) {
                return null;
            }
            Celebrity celebrity = new Celebrity();
            celebrity.socialAccount = socialAccount;
            celebrity.query = query;
            return RestClient.getGson().toJson(celebrity);
        }

        /**
         * Null for empty or malformed JSON.
         */
        public static Celebrity fromJson(String json) {
            if (TextUtils.isEmpty(json)) return null;
            try {
                return RestClient.getGson().fromJson(json, Celebrity.class);
            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }
        }

        /**
         * The account when known, else the query; null without a celebrity.
         */
        public static String getValue(Celebrity celebrity) {
            if (celebrity == null) return null;
            return !TextUtils.isEmpty(celebrity.socialAccount) ? celebrity.socialAccount : celebrity.query;
        }
    }
}
