/*
 * Builds a screen from two layouts: a title_bar Toolbar titled thanks_lab, whose navigation button
 * goes back through the hosting activity, and the fragment_thanks content, which has no behaviour
 * of its own.
 */
package com.ixvomex.trace_wechat.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.fragment.BaseFragment;

public class ThanksFragment extends BaseFragment {
    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false, so the Toolbar comes back unattached and is handed to
        // the caller as the header view.
        Toolbar actionbar = (Toolbar) inflater.inflate(R.layout.title_bar, container, false);
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        actionbar.setTitle(R.string.thanks_lab);
        return actionbar;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_thanks, container, false);
    }
}
