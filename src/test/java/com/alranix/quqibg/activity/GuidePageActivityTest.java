/*
 * Tests the first-run guide: a six-page ViewPager, a row of dot images that marks the current
 * page, a close button that is hidden on the last page, and the two ways out. The start button
 * goes to login and carries the launch intent's extras. The close button goes to main once a user
 * cookie is stored. Both ways close the guide.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;
import com.alranix.quqibg.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuidePageActivityTest extends AppTest {

    /**
     * Returns the drawable resource id the i-th dot was created from, so a dot's state is compared
     * by resource rather than by bitmap.
     */
    private static int dotImage(LinearLayout dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sixPagesWithFollowingDotsThenStartOpensLoginWithTheIntent() {
        Intent launch = new Intent().putExtra("from", "share");
        GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class, launch).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewpager);
        LinearLayout dots = guide.findViewById(R.id.linear_dot);
        View close = guide.findViewById(R.id.iv_close);

        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, dots.getChildCount());
        // After setup the guide flag already reads false, so opening the guide is enough to mark
        // it as shown.
        assertFalse(PreferenceHelper.getInstance().isShowGuide());

        pager.setCurrentItem(2);
        for (int i = 0; i < 6; i++) {
            // Exactly one dot, the one at the current index, uses the selected drawable; at item
            // 2, dots 0, 1, 3, 4 and 5 stay normal.
            assertEquals(i == 2 ? R.drawable.ic_dot_select : R.drawable.ic_dot_normal, dotImage(dots, i));
        }
        assertEquals(View.VISIBLE, close.getVisibility());

        pager.setCurrentItem(5);
        assertEquals(R.drawable.ic_dot_select, dotImage(dots, 5));
        // On the last page, index 5, the close button is INVISIBLE rather than GONE, so it still
        // takes up its space.
        assertEquals(View.INVISIBLE, close.getVisibility());

        // The start button sits inside a page of the pager, so it is looked up there.
        pager.findViewById(R.id.tv_start).performClick();
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("share", next.getStringExtra("from"));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void closeOpensMainWhenACookieIsStored() {
        GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        // The cookie is set after the guide is created, so the close button must read it when
        // tapped, not at launch.
        PreferenceHelper.getInstance().setUserCookie("quqiid=7;qsession=abc;");

        guide.findViewById(R.id.iv_close).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
