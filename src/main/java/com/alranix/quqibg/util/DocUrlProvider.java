/*
 * Returns the fixed asset URL of the bundled mobile document page.
 */
package com.alranix.quqibg.util;

import android.content.Context;

public class DocUrlProvider {

    public static String getIndexUrl(Context context) {
        return "file:///android_asset/www/mobile-doc/www/index.html";
    }
}
