/*
 * Checks that the tab order picked on the custom tabs page is stored and then used by the main
 * page. The test opens the settings page through DispatcherActivity and follows the intent started
 * by the custom_tabs preference. It simulates a drag by calling the page's private touch callback,
 * then leaves the page so the order is saved. Finally it compares the main pager's titles with the
 * saved order.
 */
package com.seldetor.trace.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.activity.MainActivity;
import com.seldetor.trace.settings.SettingsFragment;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(AppTestRunner.class)
public class CustomTabFragmentTest {

    @Test
    public void chosenTabOrderIsTheMainPagesOrder() throws Exception {
        FragmentActivity settingsPage = Robolectric.buildActivity(DispatcherActivity.class,
                new Intent().putExtra("f_name", SettingsFragment.class.getName())).setup().get();
        ((SettingsFragment) settingsPage.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference("custom_tabs").performClick();
        // Under Robolectric the preference click only records the started intent, so the tabs page
        // is built from that intent by hand.
        Intent intent = shadowOf(settingsPage).getNextStartedActivity();
        FragmentActivity tabsPage = Robolectric.buildActivity(DispatcherActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        CustomTabFragment tabs = (CustomTabFragment) tabsPage.getSupportFragmentManager().findFragmentById(R.id.container);

        // drag the first tab onto the first of the grid's second row
        RecyclerView list = tabs.requireView().findViewById(R.id.recycler_view);
        // onMove is reached through reflection on the private callback instead of a real drag
        // gesture.
        Field f = CustomTabFragment.class.getDeclaredField("itemTouchCallback");
        f.setAccessible(true);
        ((ItemTouchHelper.Callback) f.get(tabs)).onMove(list,
                list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(4));
        // Leaving the page stores the order. Starting from the default [4, 0, 1, 3, 2] checked
        // below, moving position 0 (id 4) to position 4 gives [0, 1, 3, 2, 4].
        tabsPage.onBackPressed();
        assertEquals("[0, 1, 3, 2, 4]", Preferences.getInstance().getString("tabs", ""));
        // With an empty stored value, getTabIds falls back to its default order.
        Preferences.getInstance().putString("tabs", "");
        assertEquals("[4, 0, 1, 3, 2]", Tools.getTabIds().toString());
        // The saved order is put back so the main page below is built with it.
        Preferences.getInstance().putString("tabs", "[0, 1, 3, 2, 4]");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PagerAdapter pages = ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter();
        int[] order = {0, 1, 3, 2, 4};
        for (int i = 0; i < order.length; i++) {
            assertEquals(Tools.getTabText(main, order[i]), pages.getPageTitle(i));
        }
    }
}
