/*
 * Sends the intent that started this activity on to the guide, main or login screen, then finishes
 * so that only the target screen stays open. The choice is made inside the callback given to
 * ActionRunner. Only the intent's target class is replaced, so its action and extras reach the
 * chosen screen.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;

import com.alranix.quqibg.callback.VoidCallback;
import com.alranix.quqibg.util.ActionRunner;
import com.alranix.quqibg.util.PreferenceHelper;

public class HandleOpenPage extends BaseActivity {

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initListeners() {
        ActionRunner.create().run(this, false, new VoidCallback() {
            @Override
            public void execute() {
                Intent intent = getIntent();
                // The guide check comes first, so a pending guide wins even when a cookie is
                // stored. An empty cookie string counts as logged out.
                if (PreferenceHelper.getInstance().isShowGuide()) {
                    intent.setClass(context, GuidePageActivity.class);
                } else if (!"".equals(PreferenceHelper.getInstance().getUserCookie())) {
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
