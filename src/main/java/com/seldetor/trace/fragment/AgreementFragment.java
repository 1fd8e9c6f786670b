/*
 * Displays an agreement page built from fragment arguments: initViews reads the "title" and
 * "content" strings, hides the title view, renders the content as HTML in content_tv and makes its
 * links respond to taps, while createContentView supplies the fragment_agreement layout.
 */
package com.seldetor.trace.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.seldetor.core.ui.BaseFragment;
import com.ixvomex.trace_wechat.R;

public class AgreementFragment extends BaseFragment {

    @Override
    protected void initViews(View frameView) {
        String title = getArguments().getString("title");
        String content = getArguments().getString("content");
        TextView titleTv = frameView.findViewById(R.id.title_tv);
        titleTv.setVisibility(View.GONE);
        TextView tv = (TextView) frameView.findViewById(R.id.content_tv);
        titleTv.setText(title);
        // API 24 and later take a mode flag, compact here; older releases only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv.setText(Html.fromHtml(content));
        }
        // Without this movement method, links in the HTML are drawn but don't react to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agreement, container, false);
    }
}
