/*
 * Declares the Retrofit service for the commons backend: each method maps one HTTP verb and
 * relative path to a Call that yields an MDRSApiResponse wrapper, typed by its result or raw when
 * only the status is used. Calls made before sign-in identify the app through the appname header,
 * calls made for a signed-in user carry the authtoken header, and only token renewal sends the
 * refreshtoken header. Nothing is sent until a Call is executed or enqueued, and the base URL
 * comes from the Retrofit instance that builds the interface.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface MDRSCommonsApi {

    /**
     * Header names are shared with MDRSTokenAuthenticator, which reads the refresh header and
     * rewrites the auth header, so renaming them changes how rejected requests are retried.
     */
    public static final String HEADER_APP_NAME = "appname";
    public static final String HEADER_AUTH_TOKEN_NAME = "authtoken";
    /**
     * Its presence on a request is how MDRSTokenAuthenticator tells a renewal call apart and
     * declines to retry it.
     */
    public static final String HEADER_REFRESH_TOKEN = "refreshtoken";

    /////////////////////////// Application //////////////////////////////////////
    @GET("application/{appname}/")
    Call<MDRSApiResponse<MDRSApplication>> getApplication(@Path("appname") String applicationName);

    /////////////////////////// User //////////////////////////////////////
    @GET("user/{usernameOrEmail}/")
    Call<MDRSApiResponse<LinkedTreeMap<String, Object>>> userExists(@Header(HEADER_APP_NAME) String appName, @Path("usernameOrEmail") String usernameOrEmail);


    /**
     * Account creation sends only the app name because no token exists yet; the stored User comes
     * back as the result.
     */
    @POST("user/")
    Call<MDRSApiResponse<User>> saveUser(@Header(HEADER_APP_NAME) String appName, @Body User user);

    /**
     * The response is a raw MDRSApiResponse, so callers can check success but get no typed result.
     */
    @POST("user/create_reset_password")
    Call<MDRSApiResponse> createResetPassword(@Header(HEADER_APP_NAME) String appName, @Body CreateResetPasswordRequest createResetPasswordRequest);

    /**
     * The server resolves the user from the authtoken header alone, so no id goes in the path.
     */
    @GET("user/self/")
    Call<MDRSApiResponse<User>> getSelfUser(@Header(HEADER_AUTH_TOKEN_NAME) String authToken);

    @PUT("user/")
    Call<MDRSApiResponse<User>> updateUser(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body User user);

    @DELETE("user/s3")
    Call<MDRSApiResponse> deleteUserAssetsFromS3(@Header(HEADER_AUTH_TOKEN_NAME) String authToken);

    /////////////////////////// Push Registration //////////////////////////////////////
    @POST("user/push_registrations")
    Call<MDRSApiResponse<List<PushRegistration>>> savePushRegistration(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body PushRegistration pushRegistration);

    /////////////////////////// AWS //////////////////////////////////////
    @POST("user/s3/presigned_url")
    Call<MDRSApiResponse<String>> generatePresignedUrl(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body PresignedUrlRequest presignedUrlRequest);
    /////////////////////////// AWS //////////////////////////////////////

    /////////////////////////// Session //////////////////////////////////////
    @POST("auth/")
    Call<MDRSApiResponse<LoginToken>> login(@Header(HEADER_APP_NAME) String appName, @Body LoginRequest request);

    /**
     * MDRSTokenAuthenticator executes this synchronously and stores the token, expiry and new
     * refresh token from the LoginToken result.
     */
    @POST("auth/generate_access_token/")
    Call<MDRSApiResponse<LoginToken>> generateAccessToken(@Header(HEADER_REFRESH_TOKEN) String refreshToken);

    /**
     * The message id goes in the path, while jsonBody is serialized as a JSON object of string
     * pairs.
     */
    @POST("ack_queue/{messageId}")
    Call<MDRSApiResponse> ackMessage(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("messageId") String messageId, @Body Map<String, String> jsonBody);


    @POST("auth/generate_aws_openid_token/")
    Call<MDRSApiResponse<AWSOpenIdToken>> generateAwsOpenIdToken(@Header(HEADER_AUTH_TOKEN_NAME) String authToken);

    /////////////////////////// Payment //////////////////////////////////////
    @POST("payment/")
    Call<MDRSApiResponse<Payment>> savePayment(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body Payment payment);

    /**
     * Only the payment id in the path selects what is deleted; the response carries no typed
     * result.
     */
    @DELETE("payment/{paymentId}")
    Call<MDRSApiResponse> deleteUserPayment(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("paymentId") String paymentId);

    @GET("payment/promo_code/{promoCode}")
    Call<MDRSApiResponse<BillingSku>> verifyPromoCode(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("promoCode") String promoCode);
}
