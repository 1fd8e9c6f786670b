/*
 * Hosts a four-tab pager with the image, video, voice and file titles, where each tab is a
 * MediaListFragment told which list type to show. The adapter gets each tab's list type from
 * indexToType, while the base activity asks getFileType for a separate code for the current tab.
 * The toolbar gets a back arrow that calls onBackPressed, and the export menu item is hidden.
 */
package com.seldetor.trace.export;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.seldetor.trace.activity.BaseFileManageActivity;
import com.seldetor.trace.activity.BasePagerActivity;
import com.ixvomex.trace_wechat.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class ExportActivity extends BaseFileManageActivity {
    public static final Companion COMPANION = new Companion(null);
    private static final int[] tabTitles = new int[]{R.string.image, R.string.video, R.string.voice, R.string.file};

    /**
     * Static bridge so the anonymous pager adapter can reach the private indexToType through the
     * outer instance.
     */
    public static final int indexToTypeOf(ExportActivity exportActivity, int i2) {
        return exportActivity.indexToType(i2);
    }

    public static final int[] getTabTitles() {
        return tabTitles;
    }

    /**
     * Toolbar navigation handler, which simply hands off to the activity's normal back handling.
     */
    private static final void onBackClicked(ExportActivity exportActivity, View view) {
        Intrinsics.checkNotNullParameter(exportActivity, "this$0");
        exportActivity.onBackPressed();
    }

    @Override
    protected BasePagerActivity.PagerAdapter createPagerAdapter() {
        // The page count follows tabTitles, so there are four pages, and getItem builds a new
        // fragment with fresh arguments for each call.
        return new BasePagerActivity.PagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public Fragment getItem(int i2) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("hide_actionbar", true);
                // The fragment's list type comes from the tab position, so position 2 sends type
                // 1002.
                bundle.putInt("type", indexToTypeOf(ExportActivity.this, i2));
                Fragment newInstance = MediaListFragment.newInstance(bundle);
                Intrinsics.checkNotNullExpressionValue(newInstance, "newInstance(args)");
                return newInstance;
            }

            @Override
            public CharSequence getPageTitle(int i2) {
                // The position indexes tabTitles directly, so it must stay below getCount().
                return getString(tabTitles[i2]);
            }
        };
    }

    // Maps the selected tab position to the file type used by the base activity.
    @Override
    protected int getFileType() {
        // Positions 0 and 1 map to themselves, position 2 returns 3, and position 3 (or any other)
        // returns 2.
        int currentPosition = getCurrentPosition();
        if (currentPosition == 0) {
            return 0;
        }
        if (currentPosition != 1) {
            return currentPosition != 2 ? 2 : 3;
        }
        return 1;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        this.toolbar.setNavigationIcon(R.drawable.ic_back_light);
        ExportActivity exportActivity = this;
        this.toolbar.setNavigationOnClickListener(view -> onBackClicked(exportActivity, view));
        setTitle(R.string.my_export);
    }

    @Override
    protected void updateMenu() {
        // The export action is hidden before the base menu update runs.
        this.menuToolbar.setItemVisible(R.id.action_export, false);
        super.updateMenu();
    }

    // Maps a tab index to the list type passed to the fragment.
    private final int indexToType(int i2) {
        // Worked values: 0 gives 1000, 1 gives 1001, 2 gives 1002, and any other index gives 1003.
        if (i2 == 0) {
            return 1000;
        }
        if (i2 != 1) {
            return i2 != 2 ? 1003 : 1002;
        }
        return 1001;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
