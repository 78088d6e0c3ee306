/*
 * Declares the Retrofit interface of the composition feed service and the Gson-mapped classes its
 * answers are read into. RestClient.getClient builds the implementation, so each method only
 * returns a Call, which sends nothing until it is executed or enqueued. Path values are put into
 * the URL template, Field values go in a form-encoded body, and Query or QueryMap values are added
 * to the URL. Gson fills the nested classes by their SerializedName keys; a key missing from the
 * JSON leaves the field at its Java default or initializer.
 */
package com.norvenia.photolab.client;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.TemplateModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The composition (social feed) REST API. Error answers carry a JSON body {"error": "..."}.
 */
public interface CompositionAPI {

    /**
     * ApiHelper passes the lowercased enum name as the path segment and migrate_ig as 1 or 0,
     * because a form field carries the flag as a number.
     */
    @FormUrlEncoded
    @POST("auth/{provider}")
    Call<AuthResult> auth(@Path("provider") String provider, @Field("token") String token,
                          @Field("migrate_ig") int migrateIg);

    /**
     * The path is resolved against the base URL, which is why RestClient always ends that URL with
     * a slash.
     */
    @GET("feed/default")
    Call<DefaultFeed> defaultFeed();

    /**
     * The given URL replaces the path: an absolute one is used as it is, a relative one is
     * resolved against the base URL.
     */
    @GET
    Call<DefaultFeed> defaultFeed(@Url String url);

    /**
     * Each map entry becomes one query parameter, so type "t" with {"a": "1"} requests feed/t?a=1.
     */
    @GET("feed/{type}")
    Call<Feed> feed(@Path("type") String type, @QueryMap Map<String, String> params);

    /**
     * Posts a composition: the ids of its templates ("12,40"), the result's URL and the indexes of
     * the fixed source photos ("0,2").
     */
    @FormUrlEncoded
    @POST("docs")
    Call<Doc> createDoc(@Field("template_ids") String templateIds, @Field("result_url") String resultUrl,
                        @Field("result_aspect") float resultAspect, @Field("description") String description,
                        @Field("fixed") String fixed);

    @GET("docs/{id}")
    Call<Doc> fetchDoc(@Path("id") long id);

    /**
     * Same path as fetchDoc; only the HTTP method differs, as with like and unlike or bookmark and
     * unbookmark.
     */
    @DELETE("docs/{id}")
    Call<Void> deleteDoc(@Path("id") long id);

    @FormUrlEncoded
    @POST("docs/{id}/abuse")
    Call<Void> abuseDoc(@Path("id") long id, @Field("reason") String reason);

    /**
     * The field data carries a JSON text, not a plain description string.
     */
    @FormUrlEncoded
    @POST("docs/{id}/description")
    Call<Void> setDescription(@Path("id") long id, @Field("data") String json);

    @POST("docs/{id}/like")
    Call<Void> like(@Path("id") long id);

    @DELETE("docs/{id}/like")
    Call<Void> unlike(@Path("id") long id);

    @POST("docs/{id}/bookmark")
    Call<Void> bookmark(@Path("id") long id);

    @DELETE("docs/{id}/bookmark")
    Call<Void> unbookmark(@Path("id") long id);

    /**
     * Sends no count, so the page size is left to the server.
     */
    @GET("docs/{id}/comments")
    Call<CommentFeed> comments(@Path("id") long docId);

    /**
     * The next count comments, after those already shown.
     */
    @GET("docs/{id}/comments")
    Call<CommentFeed> comments(@Path("id") long docId, @Query("count") int count);

    @GET("docs/{id}/comments/{commentId}")
    Call<Comment> getComment(@Path("id") long docId, @Path("commentId") long commentId);

    @GET("users/{id}")
    Call<UserResult> user(@Path("id") long id);

    @GET("me/friends")
    Call<List<User>> meFriends();

    @GET("tags")
    Call<List<Tag>> tags();

    /**
     * A null crop or url is left out of the URL by Retrofit; the answer is a bare JSON array, not
     * a wrapper object.
     */
    @GET("similar")
    Call<List<DocModel>> searchSimilar(@Query("url") String url, @Query("crop") String crop,
                                       @Query("flip") int flip, @Query("rotate") int rotate);

    /**
     * UserToken.setToken stores token and, when user is present, its uid and name.
     */
    class AuthResult {
        @SerializedName("token")
        public String token;
        @SerializedName("user")
        public User user;
    }

    class DefaultFeed {
        @SerializedName("type")
        public String type;
    }

    /**
     * One page of a feed. type is the resolved feed type of a server-chosen feed, user the owner of
     * a user or reposts feed.
     */
    class Feed {
        @SerializedName("docs")
        public List<DocModel> docs;
        @SerializedName("user")
        public User user;
        @SerializedName("type")
        public String type;
    }

    class User {
        @SerializedName("uid")
        public int uid;
        @SerializedName("name")
        public String name;

        /**
         * A missing uid leaves 0, which fails this check, matching Profile's 0 for nobody signed
         * in.
         */
        public boolean isValid() {
            return uid > 0;
        }

        /**
         * The first word of the name, e.g. "Ann" for "Ann Lee".
         */
        public String getShortPrintName() {
            // A null name yields null rather than an empty string.
            if (name == null) return null;
            // Trimming first keeps leading spaces from cutting the name to nothing: " Ann Lee "
            // becomes "Ann Lee", the space is at 3, and "Ann" is returned.
            String trimmed = name.trim();
            // Only a space splits words; a name with none, or split by a tab, comes back whole.
            int space = trimmed.indexOf(' ');
            return space > 0 ? trimmed.substring(0, space) : trimmed;
        }
    }

    class UserResult {
        @SerializedName("user")
        public User user;
    }

    class Doc {
        @SerializedName("id")
        public long id;
        @SerializedName("likes")
        public int likes;
        @SerializedName("amount_comments")
        public int amountComments;
        @SerializedName("amount_children")
        public int amountChildren;
        @SerializedName("mark_deleted")
        public boolean markDeleted;
        @SerializedName("me_liked")
        public boolean meLiked;
        @SerializedName("me_owner")
        public boolean meOwner;
        /**
         * Ids of the templates (effects) the composition is made of, in order.
         */
        @SerializedName("template_ids")
        public List<Integer> templateIds;
        /**
         * The templates themselves, as the server sends them along; FeedLoader.prepareTemplates
         * stores them so the ids can be looked up.
         */
        @SerializedName("templates")
        public List<TemplateModel> templates;
        @SerializedName("me_bookmarked")
        public boolean meBookmarked;
        @SerializedName("description")
        public String description;
        @SerializedName("share_url")
        public String shareUrl;
        @SerializedName("result_url")
        public String resultUrl;
        @SerializedName("result_aspect")
        public float resultAspect;
        @SerializedName("is_pro")
        public boolean isPro;

        public boolean isMeLiked() {
            return meLiked;
        }

        /**
         * Sets only the flag; likes keeps its old value.
         */
        public void setMeLiked(boolean meLiked) {
            this.meLiked = meLiked;
        }

        public boolean isMeOwner() {
            return meOwner;
        }
    }

    class Comment {
        @SerializedName("text")
        public String text;
    }

    class CommentFeed {
        @SerializedName("comments")
        public List<Comment> comments = new ArrayList<>();

        public int getCount() {
            // Gson sets the list to null when the JSON holds "comments": null, overriding the
            // initializer, hence the guard.
            return comments == null ? 0 : comments.size();
        }
    }

    class Tag {
        @SerializedName("term")
        public String term;
    }

    /**
     * The default Gson of RestClient writes this as {"description": "..."} and leaves out a null
     * description.
     */
    class DescriptionHolder {
        @SerializedName("description")
        public final String description;

        public DescriptionHolder(String description) {
            this.description = description;
        }
    }
}
