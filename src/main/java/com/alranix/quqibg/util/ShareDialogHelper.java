/*
 * Shows a bottom action sheet with three share targets and passes the given ShareConfig to the
 * chosen sender. The sheet is anchored to the supplied view at the bottom with no offset.
 */
package com.alranix.quqibg.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.prirevio.ctdialog.actionsheet.ActionSheet;
import com.prirevio.ctdialog.callback.OnItemClickListener;
import com.alranix.quqibg.R;
import com.alranix.quqibg.ddshare.DDShareSender;
import com.alranix.quqibg.model.ShareConfig;
import com.alranix.quqibg.wxapi.WxShareSender;

public class ShareDialogHelper {

    public static void showShareDialog(final Context context, View anchor,
                                       final ShareConfig shareConfig, int availableFlag){

        new ActionSheet.Builder(context)
                .addItem(context.getResources().getDrawable(R.drawable.ic_share_to_wx_friend), "微信好友")
                .addItem(context.getResources().getDrawable(R.drawable.ic_share_to_wx_timeline), "朋友圈")
                .addItem(context.getResources().getDrawable(R.drawable.ic_share_to_dd), "钉钉")
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        // Positions 1 and 2 both use WxShareSender and differ only in isTimeLine
                        // (false, then true); 3 goes to DDShareSender's web-page share, and any
                        // other value does nothing.
                        switch (position) {
                            case 1:
                                // The flag is written into the caller's ShareConfig object itself,
                                // so the caller sees the last chosen value afterwards.
                                shareConfig.isTimeLine = false;
                                WxShareSender.getInstance(context).share(shareConfig);
                                break;
                            case 2:
                                shareConfig.isTimeLine = true;
                                WxShareSender.getInstance(context).share(shareConfig);
                                break;
                            case 3:
                                DDShareSender.getInstance(context).shareWebpage(shareConfig);
                                break;
                            default:
                                break;
                        }
                    }
                }).build().showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
