/*
 * Retrofit service for a remote file servlet: multipart upload and download by file id.
 */
package com.lanbevio.triple.remote;

import io.reactivex.Completable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiConfig {
    /**
     * Completes with no value once the upload succeeds.
     */
    @Multipart
    @POST("/FileUploadServlet/upload")
    Completable uploadFile(@Part MultipartBody.Part file, @Part("fileName") RequestBody name);

    /**
     * Caller executes or enqueues the Call and reads the body unparsed.
     */
    @GET("/FileUploadServlet/download?")
    Call<ResponseBody> getFileFromServer(@Query("id") String fileId);
}
