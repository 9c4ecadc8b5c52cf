/*
 * Routes the received share intent with the same rules as the open handler: guide first, then main
 * if a cookie is stored, otherwise login. The routing runs inside the callback passed to
 * ActionRunner.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;

import com.alranix.quqibg.callback.VoidCallback;
import com.alranix.quqibg.util.ActionRunner;
import com.alranix.quqibg.util.PreferenceHelper;

public class HandleSharePage extends BaseActivity {
    /*
     * 处理分享 将收到的 Intent 转发到对应页面
     */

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
                // A non-empty cookie does not skip the guide. The guide flag is checked before the
                // cookie.
                if (PreferenceHelper.getInstance().isShowGuide()) {
                    intent.setClass(context, GuidePageActivity.class);
                } else if (!"".equals(PreferenceHelper.getInstance().getUserCookie())) {
                    intent.setClass(context, MainActivity.class);
                } else {
                    intent.setClass(context, LoginActivity.class);
                }
                // Only setClass changed the received intent, so the shared data stays in its
                // extras when the chosen screen opens.
                startActivity(intent);
                // Finishing here removes this screen, which has no layout, from the back stack.
                finish();
            }
        });
    }
}
