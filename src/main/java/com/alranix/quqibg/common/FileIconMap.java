/*
 * Maps lowercase file extensions to drawable resource ids for file-type icons. initIconMap fills
 * the shared static map and must run before any lookup, or iconByExtension stays empty; calling it
 * again only rewrites the same entries. Entries under the music heading use the default icon.
 */
package com.alranix.quqibg.common;

import com.alranix.quqibg.R;

import java.util.HashMap;
import java.util.Map;

public class FileIconMap {
    /**
     * Keys are lowercase and carry no dot. HashMap lookups are case-sensitive, so a caller must
     * turn an extension like PDF into pdf before calling get, and an unknown extension gives null.
     */
    public static Map<String, Integer> iconByExtension = new HashMap<>();

    public static void initIconMap() {
        // pdf ppt word excel
        iconByExtension.put("pdf", R.drawable.ic_file_type_pdf);
        iconByExtension.put("ppt", R.drawable.ic_file_type_ppt);
        iconByExtension.put("pps", R.drawable.ic_file_type_ppt);
        iconByExtension.put("doc", R.drawable.ic_file_type_word);
        iconByExtension.put("docx", R.drawable.ic_file_type_word);
        iconByExtension.put("xls", R.drawable.ic_file_type_excel);
        iconByExtension.put("xlsx", R.drawable.ic_file_type_excel);

        // video
        iconByExtension.put("3gp", R.drawable.ic_file_type_video);
        // All video extensions share one icon, so the icon shows only the category, not the exact
        // format.
        iconByExtension.put("asf", R.drawable.ic_file_type_video);
        iconByExtension.put("avi", R.drawable.ic_file_type_video);
        iconByExtension.put("m4u", R.drawable.ic_file_type_video);
        iconByExtension.put("m4v", R.drawable.ic_file_type_video);
        iconByExtension.put("mov", R.drawable.ic_file_type_video);
        iconByExtension.put("mp4", R.drawable.ic_file_type_video);
        iconByExtension.put("mpeg", R.drawable.ic_file_type_video);
        iconByExtension.put("mpe", R.drawable.ic_file_type_video);
        iconByExtension.put("mpg", R.drawable.ic_file_type_video);
        iconByExtension.put("mpg4", R.drawable.ic_file_type_video);

        // music
        iconByExtension.put("mp3", R.drawable.ic_file_type_default);
        // Audio formats point at ic_file_type_default rather than an icon of their own category.
        iconByExtension.put("mp2", R.drawable.ic_file_type_default);
        iconByExtension.put("mpga", R.drawable.ic_file_type_default);
        iconByExtension.put("ogg", R.drawable.ic_file_type_default);
        iconByExtension.put("rmvb", R.drawable.ic_file_type_default);
        iconByExtension.put("m4p", R.drawable.ic_file_type_default);
        iconByExtension.put("m4b", R.drawable.ic_file_type_default);
        iconByExtension.put("m4a", R.drawable.ic_file_type_default);
        iconByExtension.put("m3u", R.drawable.ic_file_type_default);
        iconByExtension.put("rmvb", R.drawable.ic_file_type_default);
        iconByExtension.put("wav", R.drawable.ic_file_type_default);
        iconByExtension.put("wma", R.drawable.ic_file_type_default);
        iconByExtension.put("wmv", R.drawable.ic_file_type_default);

        // image
        iconByExtension.put("jpg", R.drawable.ic_file_type_image);
        // Image extensions share one icon; jpg and jpeg are both listed because the map matches
        // exact keys only.
        iconByExtension.put("jpeg", R.drawable.ic_file_type_image);
        iconByExtension.put("png", R.drawable.ic_file_type_image);
        iconByExtension.put("gif", R.drawable.ic_file_type_image);
        iconByExtension.put("bmp", R.drawable.ic_file_type_image);

        // text
        iconByExtension.put("txt", R.drawable.ic_file_type_text);
        // Source, markup, config and log extensions all show the plain text icon; one-letter keys
        // such as h and c match only those exact extensions.
        iconByExtension.put("conf", R.drawable.ic_file_type_text);
        iconByExtension.put("cpp", R.drawable.ic_file_type_text);
        iconByExtension.put("h", R.drawable.ic_file_type_text);
        iconByExtension.put("htm", R.drawable.ic_file_type_text);
        iconByExtension.put("html", R.drawable.ic_file_type_text);
        iconByExtension.put("java", R.drawable.ic_file_type_text);
        iconByExtension.put("log", R.drawable.ic_file_type_text);
        iconByExtension.put("prop", R.drawable.ic_file_type_text);
        iconByExtension.put("rc", R.drawable.ic_file_type_text);
        iconByExtension.put("sh", R.drawable.ic_file_type_text);
        iconByExtension.put("c", R.drawable.ic_file_type_text);
        iconByExtension.put("xml", R.drawable.ic_file_type_text);

        // markdown
        iconByExtension.put("md", R.drawable.ic_file_type_markdown);

        // zip
        iconByExtension.put("zip", R.drawable.ic_file_type_zip);
        // Compressed and archive formats share the zip icon; for a double extension such as
        // tar.gz, a match is found only if the caller passes the last part, gz.
        iconByExtension.put("gz", R.drawable.ic_file_type_zip);
        iconByExtension.put("tar", R.drawable.ic_file_type_zip);
        iconByExtension.put("tgz", R.drawable.ic_file_type_zip);
        iconByExtension.put("z", R.drawable.ic_file_type_zip);

    }
}
