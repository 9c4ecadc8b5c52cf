/*
 * Routes an incoming intent once ActionRunner's callback runs. It goes to GuidePageActivity when
 * the guide flag is set, else to MainActivity if a user cookie is stored, else to LoginActivity.
 * The same intent object is retargeted, so its action, data and extras travel on, and this
 * activity then finishes.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;

import com.alranix.quqibg.callback.VoidCallback;
import com.alranix.quqibg.util.ActionRunner;
import com.alranix.quqibg.util.PreferenceHelper;

public class ProcessShareActivity extends BaseActivity {
    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {
        ActionRunner.create().run(this, false, new VoidCallback() {
            @Override
            public void execute() {
                Intent intent = getIntent();
                Class destination;
                if (PreferenceHelper.getInstance().isShowGuide()) {
                    destination = GuidePageActivity.class;
                } else {
                    // An empty stored cookie is treated as signed out.
                    if (!"".equals(PreferenceHelper.getInstance().getUserCookie())) {
                        destination = MainActivity.class;
                    } else {
                        destination = LoginActivity.class;
                    }
                }
                intent.setClass(context, destination);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }
}
