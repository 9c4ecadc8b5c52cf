/*
 * Runs HTTP requests as RxJava observables over Retrofit services. Each call builds a Subscriber
 * that parses the response body with the app's Gson into the caller's Type and passes it to
 * onSuccess, or sends any network or parse error to onException. Network work runs on the io
 * scheduler, and callbacks arrive on the Android main thread. Each request gets an HttpTracker key
 * in requestMap that points weakly at its Subscriber, so cancelRequest can unsubscribe it;
 * onCompleted removes the entry. Upload and download calls also pass a progress listener into the
 * client, so the callback hears about bytes as they move.
 */
package com.alranix.quqibg.http.core;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.alranix.quqibg.MyApplication;
import com.alranix.quqibg.http.interceptor.DownloadProgressListener;
import com.alranix.quqibg.http.interceptor.UploadProgressListener;
import com.alranix.quqibg.http.iterface.HttpCallback;
import com.alranix.quqibg.http.iterface.HttpService;
import com.alranix.quqibg.http.iterface.UploadCallback;
import com.alranix.quqibg.http.res.ESResponse;
import com.alranix.quqibg.model.UploadFileInfo;
import com.alranix.quqibg.util.FileUtil;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.util.PreferenceHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public enum HttpController {
    INSTANCE;

    /**
     * Keys are matched by identity, because HttpTracker does not override equals, so only the
     * tracker object a request returned can find its entry. The weak reference lets a Subscriber
     * be garbage-collected even while its entry remains.
     */
    private ConcurrentHashMap<HttpTracker, WeakReference<Subscriber>> requestMap;

    HttpController() {
        requestMap = new ConcurrentHashMap<HttpTracker, WeakReference<Subscriber>>();
    }

    /**
     * Returns true only when the tracker's Subscriber is still registered and reachable; a null
     * tracker, an unknown one, or one whose request has finished gives false and changes nothing.
     */
    public boolean cancelRequest(HttpTracker httpTracker) {
        boolean isSuccess = false;
        if (httpTracker != null) {
            // the tracker is removed from the map once its request completes
            WeakReference<Subscriber> reference = requestMap.get(httpTracker);
            Subscriber subscriber = reference == null ? null : reference.get();
            if (subscriber != null) {
                subscriber.unsubscribe();
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Turns each upload entry into a form-data part keyed by its fileKey and named by
     * FileUtil.getFileNameFromUrl, with the file contents as its body. Null or empty input returns
     * null rather than an empty array.
     */
    public MultipartBody.Part[] createMultipartBodyPartArray(UploadFileInfo... files) {
        MultipartBody.Part[] multipartBodyParts = null;
        if (files != null && files.length > 0) {
            multipartBodyParts = new MultipartBody.Part[files.length];
            for (int i = 0; i < files.length; i++) {
                UploadFileInfo fileInfo = files[i];
                String filePath = fileInfo.filePath;
                String filenameKey = fileInfo.fileKey;
                String filename = FileUtil.getFileNameFromUrl(filePath);
                if (TextUtils.isEmpty(filename)) {
                    continue;
                }
                // RequestBody.create opens the File only when the body is written, so a missing
                // file fails during the upload and reaches onError, not here.
                RequestBody fileBody = RequestBody.create(MultipartBody.FORM, new File(filePath));
                multipartBodyParts[i] = MultipartBody.Part.createFormData(filenameKey, filename, fileBody);
            }
        }
        return multipartBodyParts;
    }

    /**
     * 普通Get请求
     */
    public HttpTracker doGet(String url, final Type type, final HttpCallback callback) {
        // A new tracker is made per call, so two doGet calls with the same URL still get
        // independent keys.
        final HttpTracker httpTracker = new HttpTracker(url);
        Subscriber subscriber = new Subscriber<ResponseBody>() {
            @Override
            public void onCompleted() {
                requestMap.remove(httpTracker);
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onException(e);
                }
                e.printStackTrace();
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                try {
                    Gson gson = MyApplication.getInstance().getGson();
                    // The body is read fully as a string and parsed into the caller's Type, for
                    // example ESResponse<CheckSwitchRes>. A read failure or malformed JSON lands
                    // in the catch and reaches onException instead of onSuccess.
                    ESResponse response = gson.fromJson(responseBody.string(), type);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onException(e);
                    }
                    e.printStackTrace();
                }
            }
        };
        // The Subscriber is registered before subscribing, so a cancelRequest made right after
        // this method returns can find it.
        requestMap.put(httpTracker, new WeakReference<Subscriber>(subscriber));
        Observable<ResponseBody> observable = RetrofitClient.getInstance()
                .createService(HttpService.class)
                .doGet(url);
        // subscribeOn(io) keeps the network call off the main thread, and observeOn(mainThread)
        // delivers onNext, onError and onCompleted on the UI thread.
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return httpTracker;
    }

    /**
     * 普通Post请求
     */
    public HttpTracker doPost(String url, Map<String, String> params, final Type type, final HttpCallback callback) {
        // If the form lacks quqi_id, the id stored in PreferenceHelper is used. For example,
        // params without it and a stored id of 42 turn a URL ending in "/list" into one ending in
        // "/list?quqi_id=42".
        String quqiId = params.get("quqi_id");
        if (TextUtils.isEmpty(quqiId)) {
            quqiId = PreferenceHelper.getInstance().getQuqiId()+"";
        }
        // This is skipped when the URL already contains "quqi_id=". The id is joined with '?', so
        // the URL must not already carry another query string.
        if (!url.contains("quqi_id=") && !TextUtils.isEmpty(quqiId)) {
            url += "?quqi_id="+quqiId;
        }

        final HttpTracker httpTracker = new HttpTracker(url);
        Subscriber subscriber = new Subscriber<ResponseBody>() {
            @Override
            public void onCompleted() {
                requestMap.remove(httpTracker);
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onException(e);
                }
                e.printStackTrace();
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                try {
                    Gson gson = MyApplication.getInstance().getGson();
                    ESResponse response = gson.fromJson(responseBody.string(), type);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onException(e);
                    }
                    e.printStackTrace();
                }
            }
        };
        requestMap.put(httpTracker, new WeakReference<Subscriber>(subscriber));
        // The params map is sent unchanged; the fallback id only affects the URL.
        Observable<ResponseBody> observable = RetrofitClient.getInstance()
                .createService(HttpService.class)
                .doPost(url, params);


        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return httpTracker;
    }

    /**
     * 上传文件
     */
    public HttpTracker doUpload(String url, TreeMap<String, String> params, final Type type, List<UploadFileInfo> fileList, final UploadCallback callback) {
        // A null or empty file list sends nothing and leaves the tracker unregistered, so no
        // callback fires and cancelRequest on that tracker returns false.
        final HttpTracker httpTracker = new HttpTracker(url);
        if (fileList != null && fileList.size() > 0) {
            // Forwards the upload interceptor's byte counts straight to the caller; for example,
            // progress(512, 2048, false) arrives a quarter of the way through the body.
            UploadProgressListener listener = new UploadProgressListener() {
                @Override
                public void progress(long bytesRead, long contentLength, boolean done) {
                    if (callback != null) {
                        callback.progress(bytesRead, contentLength, done);
                    }
                }
            };
            // The list is copied into an array because createMultipartBodyPartArray takes varargs.
            UploadFileInfo[] fileArray = new UploadFileInfo[fileList.size()];
            fileList.toArray(fileArray);
            MultipartBody.Part[] multipartBodyParts = createMultipartBodyPartArray(fileArray);
            Subscriber subscriber = new Subscriber<ResponseBody>() {
                @Override
                public void onCompleted() {
                    requestMap.remove(httpTracker);
                }

                @Override
                public void onError(Throwable e) {
                    if (callback != null) {
                        callback.onException(e);
                    }
                    e.printStackTrace();
                }

                @Override
                public void onNext(ResponseBody responseBody) {
                    try {
                        Gson gson = MyApplication.getInstance().getGson();
                        String json = responseBody.string();
                        // Logs the raw JSON before parsing, so a reply that fails to parse can
                        // still be seen in the debug log.
                        LogUtil.logDebug("cloudapp", "onNext: json: " + json);
                        ESResponse response = gson.fromJson(json, type);
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onException(e);
                        }
                        e.printStackTrace();
                    }
                }
            };
            requestMap.put(httpTracker, new WeakReference<Subscriber>(subscriber));
            // createUploadService builds a client whose only interceptor is the upload progress
            // one, so uploads do not pass through HttpInterceptor.
            Observable<ResponseBody> observable = RetrofitClient.getInstance()
                    .createUploadService(HttpService.class, listener)
                    .uploadFiles(url, params, multipartBodyParts);
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }
        return httpTracker;
    }

    /**
     * 下载文件
     */
    public HttpTracker downloadFile(final String url, final String newVersion, final Type type, final UploadCallback callback) {

        final HttpTracker httpTracker = new HttpTracker(url);

        DownloadProgressListener listener = new DownloadProgressListener() {
            @Override
            public void progress(long bytesRead, long contentLength, boolean done) {
                if (callback != null) {
                    callback.progress(bytesRead, contentLength, done);
                }
            }
        };

        Subscriber subscriber = new Subscriber<String>() {
            @Override
            public void onCompleted() {
                requestMap.remove(httpTracker);
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onException(e);
                }
            }

            @Override
            public void onNext(String pathName) {
                try {
                    // Downloads parse no JSON; a fresh ESResponse carries the saved file's path
                    // string in data.
                    ESResponse response = new ESResponse();
                    response.data = pathName;
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        requestMap.put(httpTracker, new WeakReference<Subscriber>(subscriber));
        Observable<ResponseBody> observable = RetrofitClient.getInstance()
                .createDownloadService(HttpService.class, listener)
                .downloadFile(url);
        // map also runs on the io scheduler, because subscribeOn governs the whole chain above
        // observeOn. The file is therefore written off the main thread, and only the path string
        // is handed to the main thread.
        observable.map(new Func1<ResponseBody, String>() {
            @Override
            public String call(ResponseBody responseBody) {
                String path;
                // A non-empty version selects a temporary APK path for that version; otherwise the
                // file goes into the download directory under the name taken from the URL.
                if (!TextUtils.isEmpty(newVersion)) {
                    path = FileUtil.getTempApkPath(newVersion);
                } else {
                    path = FileUtil.joinPath(FileUtil.getDownloadDir(), FileUtil.getFileNameFromUrl(url));
                }
                // Any exception thrown while writing ends the stream in onError, and onNext is not
                // called.
                FileUtil.writeResponseBodyToFile(responseBody, path);
                return path;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return httpTracker;
    }
}
