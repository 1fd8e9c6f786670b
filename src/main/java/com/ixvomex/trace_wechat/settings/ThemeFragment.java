package com.ixvomex.trace_wechat.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.control.event.Event;
import com.ixvomex.trace_wechat.control.event.EventType;
import com.ixvomex.trace_wechat.fragment.BaseFragment;

import org.greenrobot.eventbus.EventBus;

public class ThemeFragment extends BaseFragment implements View.OnClickListener{
    @Override
    protected View onCreateActionBar(LayoutInflater inflater, ViewGroup container) {
        Toolbar actionbar = (Toolbar) inflater.inflate(R.layout.title_bar, container, false);
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        actionbar.setTitle(R.string.more_settings);
        return actionbar;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_theme, container, false);
    }

    @Override
    protected void initViews(View root) {
        // test_btn must exist in fragment_theme, or findViewById returns null and
        // setOnClickListener throws.
        Button button = (Button) root.findViewById(R.id.test_btn);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.test_btn:
                // This fragment changes no theme itself; subscribers on the default EventBus react
                // to UPDATE_TOOLBAR_THEME.
                EventBus.getDefault().post(new Event(EventType.UPDATE_TOOLBAR_THEME));
                break;
            default:
                break;
        }
    }
}
