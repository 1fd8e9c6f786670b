/*
 * Runs the first-launch guide, a ViewPager over the pages in guideLayouts with a circle indicator
 * bound to it. The adapter inflates every page up front and wires the two buttons on the page at
 * index 1. Either button clears "is_first_launch", starts an activity by action name and finishes
 * the host activity. The set button asks for the password screen and passes the home action as
 * "success_action", while the skip button goes straight to home.
 */
package com.seldetor.trace.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.seldetor.core.ui.BaseFragment;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.widget.vpi.CirclePageIndicator;
import com.ixvomex.trace_wechat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一次运行的新手引导页
 */
public class IntroduceFragment extends BaseFragment {
    /**
     * Array order is page order, and the layout at index 1 must contain set_btn and skip_btn, or
     * findViewById returns null and setting the listener throws.
     */
    private static final int[] guideLayouts = {
            R.layout.guide_01,
            R.layout.guide_02,
    };

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    /**
     * Both button fields are assigned by the adapter constructor, not by initViews.
     */
    private View setButton;
    private View skipButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_introduce, container, false);
    }

    @Override
    protected void initViews(View view) {
        viewPager = view.findViewById(R.id.viewpager);
        // The adapter constructor calls getContext(), so this needs the fragment to be attached.
        viewPager.setAdapter(new ViewPagerAdapter());
        pageIndicator = view.findViewById(R.id.circle_indicator);
        pageIndicator.setViewPager(viewPager);
    }

    public class ViewPagerAdapter extends PagerAdapter {
        /**
         * Every page is kept for the adapter's lifetime; instantiateItem and destroyItem only
         * attach and detach these same views.
         */
        private List<View> pages = new ArrayList<>();
        private View.OnClickListener clickListener = (v) -> onButtonClick(v);

        public ViewPagerAdapter() {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < guideLayouts.length; i++) {
                // Inflating with a null parent drops the root's layout params from XML, so
                // MATCH_PARENT is set explicitly below.
                View child = inflater.inflate(guideLayouts[i], null);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                child.setLayoutParams(params);
                pages.add(child);

                // Fixed at index 1, so adding a third layout would leave the buttons on the second
                // page rather than the last.
                if (i == 1) {
                    setButton = child.findViewById(R.id.set_btn);
                    skipButton = child.findViewById(R.id.skip_btn);
                    setButton.setOnClickListener(clickListener);
                    skipButton.setOnClickListener(clickListener);
                }
            }
        }

        private void onButtonClick(View v) {
            Intent intent = new Intent();
            // Only set_btn and skip_btn get this listener, so these two ids are the only ones that
            // reach the switch.
            switch (v.getId()) {
                case R.id.set_btn:
                    intent.setAction("android.intent.action.CN_PASSWORD_SET");
                    intent.putExtra("success_action", "android.intent.action.CN_HOME");
                    break;
                case R.id.skip_btn:
                    intent.setAction("android.intent.action.CN_HOME");
                    break;
            }
            // Cleared for both buttons before the next screen starts.
            Preferences.getInstance().putBoolean("is_first_launch", false);
            startActivity(intent);
            // getActivity() is null once the fragment is detached, so this requires the fragment
            // to still be attached.
            getActivity().finish();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            // The page view itself is the key, which is why isViewFromObject compares by identity.
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
