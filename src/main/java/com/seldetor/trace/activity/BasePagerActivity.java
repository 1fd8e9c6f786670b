/*
 * Base for screens built around a ViewPager and a SlidingTabLayout on the activity_main layout.
 * initViews binds the tabs to the pager through the adapter that a subclass creates. The current
 * fragment is found by the pager's position, and state saving is left empty.
 */
package com.seldetor.trace.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.trace.widget.SlidingTabLayout;
import com.seldetor.trace.widget.viewpager.ViewPager;
import com.ixvomex.trace_wechat.R;

import java.util.List;

public abstract class BasePagerActivity extends LockSecretaryActivity {

    protected ViewPager viewPager;
    protected SlidingTabLayout tabLayout;
    private PagerAdapter pagerAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        tabLayout = (SlidingTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    /**
     * Assumes the fragment manager lists its fragments in page order. Returns null when there are
     * no fragments or the current position falls outside the list.
     */
    public Fragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            int position = viewPager.getCurrentItem();
            if (position >= 0 && position < fragments.size()) {
                return fragments.get(position);
            }
        }
        return null;
    }

    protected int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    /**
     * Empty override, so nothing is written to the bundle, fragment state included.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    protected abstract PagerAdapter createPagerAdapter();

    public abstract static class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Created on the first request and then shared with every caller, so lists on different
         * pages can reuse each other's views.
         */
        private RecyclerView.RecycledViewPool recycledViewPool;

        public PagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        public RecyclerView.RecycledViewPool getRecycledViewPool() {
            if (recycledViewPool == null) {
                recycledViewPool = new RecyclerView.RecycledViewPool();
            }
            return recycledViewPool;
        }
    }
}
