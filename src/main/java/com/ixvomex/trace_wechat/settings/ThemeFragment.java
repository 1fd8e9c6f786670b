/*
 * Settings screen made of a back-navigating title_bar Toolbar titled more_settings and a
 * fragment_theme body. createContentView inflates the body, and onContentViewCreated looks up
 * test_btn in the root it is given and makes this fragment its click listener. Pressing the button
 * posts an UPDATE_THEME EventMessage to the default EventBus.
 */
package com.ixvomex.trace_wechat.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.fragment.BaseFragment;
import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;

import org.greenrobot.eventbus.EventBus;

public class ThemeFragment extends BaseFragment implements View.OnClickListener{
    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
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
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_theme, container, false);
    }

    @Override
    protected void onContentViewCreated(View root) {
        // fragment_theme must contain test_btn; otherwise findViewById returns null and the next
        // line throws.
        Button button = (Button) root.findViewById(R.id.test_btn);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id so more buttons could share this listener; unknown ids do
        // nothing.
        switch (v.getId()) {
            case R.id.test_btn:
                // This fragment changes no theme itself; subscribers on the default EventBus react
                // to UPDATE_THEME.
                EventBus.getDefault().post(new EventMessage(ActionType.UPDATE_THEME));
                break;
            default:
                break;
        }
    }
}
