/*
 * Retrofit service whose methods each take the full request address through @Url and return an
 * Observable of the raw response body. It covers a form POST, a plain GET, a multipart upload with
 * text fields and file parts, and a file download.
 */
package com.alranix.quqibg.http.iterface;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface HttpService {

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> doPost(@Url String url, @FieldMap Map<String, String> map);

    @GET
    Observable<ResponseBody> doGet(@Url String url);

    @Multipart
    @POST
    Observable<ResponseBody> uploadFiles(@Url String url,
                                         @PartMap() Map<String, String> maps,
                                         @Part() MultipartBody.Part... parts);

    @Streaming
    @GET
    Observable<ResponseBody> downloadFile(@Url String fileUrl);

}
