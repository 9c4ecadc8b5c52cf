/*
 * An activity that closes itself as soon as it is created and never shows any content.
 */
package com.alranix.quqibg.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ExitAppPage extends AppCompatActivity {
    /*
     * 创建后立即关闭
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
