package com.alranix.quqibg.activity;

import android.content.Intent;

import com.alranix.quqibg.callback.SimpleCallback;
import com.alranix.quqibg.util.LaunchChecker;
import com.alranix.quqibg.util.UserPreferences;

public class HandleOpenPage extends BaseActivity {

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
                // The incoming intent is reused, so its action, data and extras reach whichever
                // page is chosen.
                Intent intent = getIntent();
                // First launch wins over a saved token; an empty token means no login.
                if (UserPreferences.getInstance().isFirstLaunch()) {
                    intent.setClass(context, GuidePageActivity.class);
                } else if (!"".equals(UserPreferences.getInstance().getToken())) {
                    intent.setClass(context, MainActivity.class);
                } else {
                    intent.setClass(context, LoginActivity.class);
                }
                startActivity(intent);
                // Closed after forwarding.
                finish();
            }
        });
    }
}
