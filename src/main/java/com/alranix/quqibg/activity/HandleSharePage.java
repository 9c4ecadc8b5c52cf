package com.alranix.quqibg.activity;

import android.content.Intent;

import com.alranix.quqibg.callback.SimpleCallback;
import com.alranix.quqibg.util.LaunchChecker;
import com.alranix.quqibg.util.UserPreferences;

public class HandleSharePage extends BaseActivity {
    /*
     * 处理分享 将收到的 Intent 转发到对应页面
     */

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void navigateToStart() {
        LaunchChecker.getInstance().check(this, false, new SimpleCallback() {
            @Override
            public void onCallback() {
                // The received share intent is redirected rather than rebuilt, so its shared data
                // and extras reach the chosen page.
                Intent intent = getIntent();
                // Guide page on first launch, then main page with a token, else login.
                if (UserPreferences.getInstance().isFirstLaunch()) {
                    intent.setClass(context, GuidePageActivity.class);
                } else if (!"".equals(UserPreferences.getInstance().getToken())) {
                    intent.setClass(context, MainActivity.class);
                } else {
                    intent.setClass(context, LoginActivity.class);
                }
                startActivity(intent);
                finish();
            }
        });
    }
}
