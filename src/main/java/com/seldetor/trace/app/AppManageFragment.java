/*
 * Hosts a tabbed pager of AppListFragment pages, one per entry in pageTypes, and asks AppUtils to
 * sync installed apps when the fragment is created. The pager adapter builds each page with
 * AppListFragment.newInstance so the page type travels in the fragment arguments. It also supplies
 * the tab titles that SlidingTabLayout shows once initViews links it to the pager.
 */
package com.seldetor.trace.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.seldetor.core.ui.BaseFragment;
import com.seldetor.trace.AppState;
import com.seldetor.trace.app.i.AppUtils;
import com.seldetor.trace.widget.SlidingTabLayout;
import com.seldetor.trace.widget.viewpager.ViewPager;
import com.ixvomex.trace_wechat.R;

public class AppManageFragment extends BaseFragment {
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    /**
     * viewPager中显示的页面类型
     */
    private final int[] pageTypes = {2};

    @Override
    protected void initViews(View rootView) {
        viewPager = rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new AppPagerAdapter(getChildFragmentManager(), pageTypes));
        tabLayout = rootView.findViewById(R.id.tab_layout);
        // Runs after setAdapter so the tab layout can read the page count and titles.
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Started in onCreate, before the view and its pages exist.
        super.onCreate(savedInstanceState);
        //同步已安装的软件
        AppUtils.syncInstalledApps(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_manage, container, false);
        return view;
    }

    public static class AppPagerAdapter extends FragmentPagerAdapter {
        private final int[] pageTypes;

        /**
         * 获取ViewPager的适配器
         *
         * @param fm        fm
         * @param pageTypes 页面类型
         */
        public AppPagerAdapter(FragmentManager fm, int[] pageTypes) {
            super(fm);
            this.pageTypes = pageTypes;
        }

        @Override
        public int getCount() {
            // A null or empty array gives zero pages, so the pager has nothing to request from
            // getItem.
            return pageTypes == null || pageTypes.length == 0 ? 0 : pageTypes.length;
        }

        @Override
        public Fragment getItem(int position) {
            if (pageTypes == null || pageTypes.length == 0) {
                return null;
            }
            return AppListFragment.newInstance(pageTypes[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Types without a title case, such as 1, get the literal "unknown".
            int pageType = pageTypes[position];
            switch (pageType) {
                case 2:
                    return "下载";
                case 3:
                    return "系统";
                case 6:
                    return AppState.getApp().getString(R.string.apk);
            }
            return "unknown";
        }
    }
}
