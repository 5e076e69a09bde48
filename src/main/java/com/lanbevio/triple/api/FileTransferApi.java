/*
 * Declares Retrofit calls for a multipart file upload and an id-based download; the leading
 * slashes make both paths absolute on the base URL's host.
 */
package com.lanbevio.triple.api;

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

public interface FileTransferApi {
    /**
     * Sends the file part and a "fileName" text part in one request, and completes with no body.
     */
    @Multipart
    @POST("/FileUploadServlet/upload")
    Completable uploadFile(@Part MultipartBody.Part file,
                       @Part("fileName") RequestBody filename);

    /**
     * Retrofit appends the id as a query parameter after the path.
     */
    @GET("/FileUploadServlet/download?")
    Call<ResponseBody>  downloadFile(@Query("id") String fileId);
}
