/*
 * Builds and manages app files on external storage, in a tree rooted at <storage>/quqi/<user dir
 * name> with image, video, download/apk and cache/temp branches. Each directory getter first
 * requires mounted storage, builds its path on its parent, creates the folder if needed, and
 * returns null when that fails. Other helpers turn files into shareable URIs and copy a picked
 * content URI into a local file on a background thread. They also write an HTTP response body to
 * disk, delete trees, Base64-encode a file and pick an icon by extension.
 */
package com.alranix.quqibg.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import com.alranix.quqibg.MyApplication;
import com.alranix.quqibg.R;
import com.alranix.quqibg.callback.FinishListener;
import com.alranix.quqibg.common.FileIconMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FileUtil {

    /**
     * The URI points to a timestamped .jpg in the image directory; the file itself is not created
     * here.
     */
    public static Uri newImageUri(Context context) {
        return toUri(context, createMediaFile(0));
    }

    public static Uri toUri(Context context, File file) {
        Uri path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            path = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        } else {
            path = Uri.fromFile(file);
        }
        return path;
    }

    public static File createMediaFile(int mediaType) {
        // 以当前时间命名文件
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        // Names carry millisecond precision, so only two calls in the same millisecond produce the
        // same name.
        String curTime = sdf.format(new Date());
        File mediaFile;
        // Type 1 gives a .mp4 under the video directory; 0 and every other value give a .jpg under
        // the image directory.
        if (mediaType == 0) {
            mediaFile = new File(getImageDir() + File.separator +
                    "IMG_" + curTime + ".jpg");
        } else if (mediaType == 1) {
            mediaFile = new File(getVideoDir() + File.separator +
                    "VID_" + curTime + ".mp4");
        } else {
            mediaFile = new File(getImageDir() + File.separator +
                    "IMG_" + curTime + ".jpg");
        }

        return mediaFile;
    }

    public static String getApkPath(String version) {
        String saveDir = getApkDir();
        if (saveDir != null && ensureDirExists(saveDir)) {
            // E.g. version "2.1" gives <apk dir>/quqi_app_v_2.1.apk.
            return joinPath(saveDir, "quqi_app_v_" + version + ".apk");
        } else {
            return null;
        }
    }

    public static String joinPath(String dir, String path) {
        if (null == dir || null == path) {
            return null;
        }
        // Adds a separator only when dir lacks one: ("a/", "b") and ("a", "b") both give "a/b".
        if (dir.endsWith(File.separator)) {
            return dir + path;
        }
        return dir + File.separator + path;
    }

    public static void getPathFromUri(final Context context, Uri uri, final int type, final FinishListener callback) {
        LogUtil.logDebug("quqi", "getPathFormUri: " + uri);

        // The lookup and copy run on the io scheduler, and the result, possibly null, is delivered
        // to callback on the main thread.
        Observable.just(uri)
                .map(new Func1<Uri, String>() {
                    @Override
                    public String call(Uri uri) {
                        // Below API 24 UriUtil resolves the path and nothing is copied.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            return UriUtil.getPath(context, uri);
                        } else {
                            // file 协议的 uri 直接返回路径
                            if (type == 3 && uri.toString().startsWith("file")) {
                                return uri.getPath();
                            }

                            ContentResolver content = context.getContentResolver();
                            Cursor cursor = content.query(uri, null, null, null, null);
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            String fileName = cursor.getString(nameIndex);
                            cursor.close();
                            if (fileName != null) {
                                // Keeps only the last path element, so the copy lands directly in
                                // the target folder.
                                fileName = new File(fileName).getName();
                            }
                            // Type 1 returns a path in the image directory without copying the
                            // content there.
                            if (type == 1) {
                                return FileUtil.getImageDir() + File.separator + fileName;
                            }
                            String path;
                            if (type == 2) {
                                path = FileUtil.getTempDir() + File.separator + fileName;
                            } else {
                                path = FileUtil.getTempDir() + File.separator + fileName;
                            }
                            LogUtil.logDebug("quqi", "call: " + path);

                            File file = new File(path);
                            OutputStream out;
                            InputStream inp;
                            // Every other type copies the stream into the temp directory in 1 KB
                            // chunks and returns that path; any exception returns null instead.
                            try {
                                out = new FileOutputStream(file);
                                inp = content.openInputStream(uri);
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = inp.read(buffer)) != -1) {
                                    out.write(buffer, 0, len);
                                }
                                out.close();
                                inp.close();
                                return path;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String path){
                        if(callback != null){
                            callback.onFinish(path);
                        }
                    }
                });

    }

    public static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only media make every directory getter return
        // null.
        return Environment.getExternalStorageState().
                equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean deleteRecursively(File file) {
        // A missing file counts as already deleted.
        if (!file.exists())
            return true;

        if (file.isDirectory()) {
            String[] children = file.list();
            // Children go first, depth first; the first failure stops the walk and returns false,
            // leaving the rest in place.
            for (int i = 0; i < children.length; i++) {
                File child = new File(file, children[i]);
                if (!deleteRecursively(child))
                    return false;
            }
        }
        return file.delete();
    }

    public static boolean writeResponseBodyToFile(ResponseBody body, String pathOrName) {
        try {
            File file = new File(pathOrName);
            if (file.exists()) {
                file.delete();
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] buffer = new byte[4096];

                body.contentLength();

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);

                // Copies in 4 KB chunks until read returns -1. An IOException during the copy
                // returns false, and one thrown while closing is caught by the outer handler and
                // also returns false.
                while (true) {
                    int read = inputStream.read(buffer);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);
                }

                outputStream.flush();

                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static String getAppDir() {
        if (!isExternalStorageMounted())
            return null;
        // E.g. a user dir name of "u1" gives <external storage>/quqi/u1.
        String filePath = Environment.getExternalStorageDirectory() +
                File.separator +
                "quqi" + File.separator +
                MyApplication.getInstance().getUserDirName();
        LogUtil.logDebug("quqi", "getAppDir: filePath: " + filePath);
        if (!ensureDirExists(filePath))
            return null;
        return filePath;
    }

    public static String getTempApkPath(String version) {
        String saveDir = getApkDir();
        if (saveDir != null && ensureDirExists(saveDir)) {
            return joinPath(saveDir, "quqi_app_v_" + version + ".tmp");
        } else {
            return null;
        }
    }

    public static String getImageDir() {
        if (!isExternalStorageMounted())
            return null;
        String filePath = getAppDir() +
                File.separator +
                "image";
        if (!ensureDirExists(filePath))
            return null;
        return filePath;
    }

    public static boolean ensureDirExists(String dirPath) {
        if (null == dirPath) return false;
        // A trailing separator is added first. An existing path of any kind counts as success;
        // otherwise the result of mkdirs is returned.
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            return dirFile.mkdirs();
        }
        return true;
    }

    public static String getVideoDir() {
        if (!isExternalStorageMounted())
            return null;
        String filePath = getAppDir() +
                File.separator +
                "video";
        if (!ensureDirExists(filePath))
            return null;
        return filePath;
    }

    public static String getFileNameFromUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            int lastIndex = url.lastIndexOf("/");
            // The slash must come after index 0: "dir/a.pdf" gives "a.pdf", "/a.pdf" and a string
            // with no slash give null, and a trailing slash gives an empty name.
            if (lastIndex > 0) {
                // 注意此处文件名称有可能带"?"及其后面的参数

                return url.substring(lastIndex + 1);

            }
        }

        return null;
    }

    public static int getFileTypeIcon(String name) {
        int src = R.drawable.ic_file_type_default;

        // 获取后缀类型
        String fileType = "";
        // name must be non-null. The extension after the last dot is lower-cased, so "Report.PDF"
        // looks up "pdf"; no dot, a trailing dot or an unmapped extension keeps the default icon.
        int splitIndex = name.lastIndexOf(".");
        if (splitIndex < 0) {
            return src;
        }

        fileType = name.substring(splitIndex+1, name.length()).toLowerCase();
        LogUtil.logDebug("quqi", "procressIntentData: type: " + fileType);
        if (!TextUtils.isEmpty(fileType)
                && FileIconMap.iconByExtension != null
                && FileIconMap.iconByExtension.containsKey(fileType)) {
            src = FileIconMap.iconByExtension.get(fileType);
        }

        return src;
    }

    public static String getDownloadDir() {
        if (!isExternalStorageMounted())
            return null;
        String filePath = getAppDir() +
                File.separator +
                "download";
        if (!ensureDirExists(filePath))
            return null;
        return filePath;
    }

    public static String getApkDir() {
        if (!isExternalStorageMounted())
            return null;
        // Nested as <app dir>/download/apk.
        String filePath = getDownloadDir() +
                File.separator +
                "apk";
        if (!ensureDirExists(filePath))
            return null;
        return filePath;
    }

    public static String encodeFileToBase64(String path) {
        //读取要编码的文件
        File file = new File(path);
        try {
            FileInputStream inputFile = new FileInputStream(file);
            //初始化存放的空数组
            byte[] buffer = new byte[(int) file.length()];
            // The buffer is sized from the file length, and NO_WRAP yields a single line; a
            // missing or unreadable file returns null.
            inputFile.read(buffer);
            inputFile.close();
            return Base64.encodeToString(buffer, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getCacheDir() {
        if (!isExternalStorageMounted())
            return null;
        String filePath = getAppDir() +
                File.separator +
                "cache";
        if (!ensureDirExists(filePath))
            return null;
        return filePath;
    }

    public static String getTempDir() {
        if (!isExternalStorageMounted())
            return null;
        String filePath = getCacheDir() +
                File.separator +
                "temp";
        if (!ensureDirExists(filePath))
            return null;
        return filePath;
    }

    public static void clearTempDir() {
        if (!isExternalStorageMounted())
            return;
        String filePath = getCacheDir() +
                File.separator +
                "temp" +
                File.separator;
        // Removes the temp folder itself along with its contents; the next getTempDir call creates
        // it again.
        File dirFile = new File(filePath);
        if (dirFile.exists()) {
            deleteRecursively(dirFile);
        }
    }
}
