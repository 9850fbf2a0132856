/*
 * Declares the server's HTTP endpoints for a Retrofit client, together with the plain field
 * classes their bodies map into. Auth, profile and purchase calls return an AuthResult holding a
 * token and the current user. Document calls create a document from a photo URL and a style URL,
 * then fetch it, publish or hide it, like it or report it, and upload sends one multipart file.
 * Each feed has an unpaged form and a form taking offset_id. Form-urlencoded POSTs send each
 * argument as a named field, and path arguments fill the {id} segment.
 */
package com.norvenia.neuro.client;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NeuroAPI {

    /**
     * Sends one form field per argument under exactly the names shown; client_id goes as an
     * integer.
     */
    @FormUrlEncoded
    @POST("auth")
    Call<AuthResult> auth(@Field("device") String device, @Field("os") String os, @Field("os_version") String os_version,
                          @Field("provider") String provider, @Field("provider_token") String provider_token,
                          @Field("push_token") String push_token, @Field("refferal_code") String refferal_code,
                          @Field("client_id") int client_id);

    @FormUrlEncoded
    @POST("me/push_token")
    Call<Void> updatePushToken(@Field("push_token") String token);

    @GET("me")
    Call<AuthResult> me();

    class AuthResult {
        public String token;
        public NeuroAPI.SelfUser me;
    }

    class SelfUser {
        public List<Integer> liked;
        public String provider;
        public String providerClientId;
        public String name;
        public int uid;
        public int proCredits;
        public int ttFreeCredit;
        public String referralLink;
    }

    /**
     * Sends the raw purchase data and its signature with the billing provider name; the reply has
     * the same shape as auth, so the updated user, credits included, comes back with it.
     */
    @FormUrlEncoded
    @POST("me/purchase")
    Call<AuthResult> purchase(@Field("data") String purchaseRawData, @Field("signature") String signature,
                                   @Field("provider") String billingProvider);

    class Styles {
        public List<Style> styles;
    }

    class Style {
        public Media collage;
        public Media style;

        /**
         * Prefers the collage URL when it is present and non-empty, and otherwise uses the style's
         * URL.
         */
        public Uri getPreview() {
            return Uri.parse(collage != null && !TextUtils.isEmpty(collage.url) ? collage.url :
                    (style != null ? style.url : null));
        }
    }

    class Media {
        public String url;
        public int w;
        public int h;
        public float r;
    }

    @GET("styles")
    Call<Styles> styleList();

    @FormUrlEncoded
    @POST("doc")
    Call<Doc> createDoc(@Field("is_public") int is_public, @Field("photo_url") String photoURL,
                             @Field("style_url") String styleURL);

    class Doc {
        public long id;
        public Date createdAt;
        public String url;
        public Media style;
        public Media photo;
        public Media collage;
        public Media result;
        public Status status;
        public Date estimatedReadyAt;
        public int isPublic;
        public User user;
        public CreditType creditType;
        public int likes;
        public Me me;

        /**
         * The server sends isPublic as an integer: 1 means public, any other value reads as
         * private, and setPublic writes back 1 or 0.
         */
        public boolean isPublic() {
            return isPublic == 1;
        }

        public void setPublic(boolean aPublic) {
            isPublic = aPublic ? 1 : 0;
        }

        /**
         * Both flags come from the nested Me object and read false when the server leaves it out.
         */
        public boolean isMeOwner() {
            return me != null && me.isOwner;
        }

        public boolean isMeLiked() {
            return me != null && me.liked;
        }

        public enum Status {
            pending,
            ok
        }

        public enum CreditType {
            pro,
            free
        }

        /**
         * Changes only the local flag, sends nothing to the server, and does nothing when Me is
         * absent.
         */
        public void setMeLiked(boolean liked) {
            if (me != null) {
                me.liked = liked;
            }
        }
    }

    class Me {
        public boolean liked;
        public boolean isOwner;
    }

    class User {
        public int id;
        public String name;
        public Me me;
    }

    @GET("doc/{id}")
    Call<Doc> fetchDoc(@Path("id") long docId);

    @POST("doc/{id}/make_private")
    Call<Void> make_private(@Path("id") long docId);

    @POST("doc/{id}/make_public")
    Call<Void> make_public(@Path("id") long docId);

    @POST("doc/{id}/like")
    Call<Void> like(@Path("id") long docId);

    @POST("doc/{id}/unlike")
    Call<Void> unlike(@Path("id") long docId);

    @FormUrlEncoded
    @POST("doc/{id}/abuse")
    Call<Void> abuseDoc(@Path("id") long docId, @Field("text") String message);

    @GET("user/{id}")
    Call<User> user(@Path("id") int userId);

    @FormUrlEncoded
    @POST("user/{id}/abuse")
    Call<Void> abuseUser(@Path("id") long userId, @Field("text") String message);

    @GET("me/feed")
    Call<List<Doc>> meFeed();

    @GET("user/{id}/feed")
    Call<List<Doc>> userFeed(@Path("id") int userId);

    @GET("feed/recent")
    Call<List<Doc>> recentFeed();

    @GET("feed/best")
    Call<List<Doc>> bestFeed();

    /**
     * Same paths as the unpaged feeds, with offset_id added as a query parameter and typed long
     * like Doc.id.
     */
    @GET("me/feed")
    Call<List<Doc>> meFeed(@Query("offset_id") long offsetId);

    @GET("user/{id}/feed")
    Call<List<Doc>> userFeed(@Path("id") int userId, @Query("offset_id") long offsetId);

    @GET("feed/recent")
    Call<List<Doc>> recentFeed(@Query("offset_id") long offsetId);

    @GET("feed/best")
    Call<List<Doc>> bestFeed(@Query("offset_id") long offsetId);

    /**
     * Sends one multipart part built by the caller and returns a Media describing the stored file.
     */
    @Multipart
    @POST("upload")
    Call<Media> upload(@Part MultipartBody.Part file);
}
