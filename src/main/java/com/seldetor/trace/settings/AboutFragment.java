/*
 * The layout is inflated first, then initViews fills in the version text and turns the two
 * agreement texts into buttons.
 */
package com.seldetor.trace.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldetor.core.ui.BaseFragment;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.LinkSpan;
import com.ixvomex.trace_wechat.R;

/**
 * About page: the app's name and version, and the links to the agreement pages.
 */
public class AboutFragment extends BaseFragment {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    protected void initViews(View rootView) {
        TextView versionView = rootView.findViewById(R.id.version_tv);
        // The version read from the package is put into the version_x format string.
        versionView.setText(getString(R.string.version_x, Tools.getPackageVersion(getContext())));
        // A LinkSpan is built on each tap with the view's context, and its onClick is called
        // directly, which reuses its link handling outside any span. The agreement text passes 1
        // and the privacy text passes 0.
        rootView.findViewById(R.id.user_agreement_tv).setOnClickListener(v -> new LinkSpan(v.getContext(), 1).onClick(v));
        rootView.findViewById(R.id.privacy_policy_tv).setOnClickListener(v -> new LinkSpan(v.getContext(), 0).onClick(v));
    }
}
