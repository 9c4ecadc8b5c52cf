/*
 * Onboarding pager: initViews inflates six fixed page layouts into one list, which the adapter,
 * the dot row and the listeners all share, and then builds one dot per page. Selecting a page
 * highlights its dot and hides the close button on the last page, where the start button takes
 * over. Both buttons lead to goToNextScreen. loadData records that the guide has been shown, and
 * goToNextScreen opens the main or login screen depending on the stored cookie, passing this
 * screen's intent on.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prirevio.ctdialog.dimen.DensityUtil;
import com.alranix.quqibg.R;
import com.alranix.quqibg.adapter.GuidePagerAdapter;
import com.alranix.quqibg.util.AppUtils;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class GuidePageActivity extends BaseActivity {

    private ViewPager viewPager;
    private LinearLayout dotContainer;
    private ImageView closeButton;
    private List<ImageView> dots;
    private List<View> pages;

    private GuidePagerAdapter adapter;

    @Override
    protected void beforeSetContent() {
        super.beforeSetContent();
        // Applied in the hook that runs before the content layout is set.
        AppUtils.enableCutoutMode(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_guide_page_layout;
    }

    @Override
    protected void initViews() {
        // The guide fills the screen without the shared toolbar.
        toolbar.setVisibility(View.GONE);

        viewPager = findViewById(R.id.viewpager);
        dotContainer = findViewById(R.id.linear_dot);
        closeButton = findViewById(R.id.iv_close);

        // The order added here is the swipe order. The last entry is the page whose tv_start
        // button is wired up in initListeners.
        pages = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);
        View guide1 = inflater.inflate(R.layout.guide1_layout, null);
        View guide2 = inflater.inflate(R.layout.guide2_layout, null);
        View guide3 = inflater.inflate(R.layout.guide3_layout, null);
        View guide4 = inflater.inflate(R.layout.guide4_layout, null);
        View guide5 = inflater.inflate(R.layout.guide5_layout, null);
        View guide6 = inflater.inflate(R.layout.guide6_layout, null);
        pages.add(guide1);
        pages.add(guide2);
        pages.add(guide3);
        pages.add(guide4);
        pages.add(guide5);
        pages.add(guide6);
        adapter = new GuidePagerAdapter(pages);
        viewPager.setAdapter(adapter);

        // Must come after pages is filled, since initDots makes one dot per entry.
        initDots();
    }

    @Override
    protected void initListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtil.logDebug("quqi", "onPageSelected: " + position);
                // Dot index j matches the page index because both lists have the same size and
                // order.
                for (int j = 0; j < dots.size(); j++) {
                    if (j == position) {
                        dots.get(j).setImageResource(R.drawable.ic_dot_select);
                    } else {
                        dots.get(j).setImageResource(R.drawable.ic_dot_normal);
                    }
                }
                // The close button is hidden on the last page
                if (position == pages.size() - 1) {
                    closeButton.setVisibility(View.INVISIBLE);
                } else {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextScreen();
            }
        });
        // Relies on pages having been filled in initViews before the listeners are set.
        View pageLast = pages.get(pages.size() - 1);
        pageLast.findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextScreen();
            }
        });
    }

    @Override
    protected void loadData() {
        // The flag is set when data loads rather than when the user reaches the end, so leaving
        // the guide early still marks it shown.
        PreferenceHelper.getInstance().setGuideShown();
    }

    public void initDots() {
        dots = new ArrayList<>();
        // 10 dp converted to pixels. The value serves as each dot's width and height and as the
        // gap between dots.
        int size = DensityUtil.dp2px(context, 10.0F);
        for (int i = 0; i < pages.size(); i++) {
            ImageView dot = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Only the first dot starts selected, matching page 0, which the pager shows first.
            // Every later dot gets a left margin of one dot size.
            if (i > 0) {
                params.leftMargin = size;
                dot.setImageResource(R.drawable.ic_dot_normal);
            } else {
                dot.setImageResource(R.drawable.ic_dot_select);
            }
            dot.setLayoutParams(params);
            dots.add(dot);
            dotContainer.addView(dot);
        }
    }

    public void goToNextScreen() {
        Intent intent;
        // Any cookie other than the empty string goes to MainActivity. A null cookie does too,
        // because "".equals(null) is false.
        if (!"".equals(PreferenceHelper.getInstance().getUserCookie())) {
            intent = new Intent(context, MainActivity.class);
        } else {
            intent = new Intent(context, LoginActivity.class);
        }
        // The action, extras and data of this screen's launching intent are forwarded to the next
        // screen. finish() then removes the guide from the back stack.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            intent.putExtras(extras);
        }
        intent.setData(getIntent().getData());
        intent.setAction(getIntent().getAction());
        startActivity(intent);
        finish();
    }
}
