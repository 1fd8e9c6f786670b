/*
 * Collects a feedback message and a contact from two text fields and sends them together as one
 * analytics event. The toolbar and content view are built for BaseFragment, and initViews expects
 * the root inflated from fragment_feedback because it looks up both inputs and the commit button
 * there by id. Submitting and the toolbar's navigation icon both leave through the host activity's
 * back handling, and onBackKeyPressed hides the keyboard before passing back handling on to the
 * base class.
 */
package com.ixvomex.trace_wechat.settings;

import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.analytics.agent.EventReporter;
import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.fragment.BaseFragment;
import com.ixvomex.trace_wechat.utils.SoftInputUtil;
import com.ixvomex.trace_wechat.utils.ToastUtils;
import com.ixvomex.trace_wechat.utils.ViewHelper;

import java.util.HashMap;

public class FeedbackFragment extends BaseFragment {

    private EditText contentInput;

    private EditText contactInput;

    private Button commitButton;

    @Override
    protected View createToolbar(LayoutInflater inflater, ViewGroup parent) {
        // With attachToRoot false the toolbar is returned on its own rather than added to parent
        // here.
        Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.title_bar, parent,
                false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon acts like the system back key and leaves the screen.
                getHostActivity().onBackPressed();
            }
        });
        toolbar.setTitle(R.string.feedback);
        return toolbar;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void initViews(View rootView) {
        contentInput = (EditText) rootView
                .findViewById(R.id.feedback_content);
        contactInput = (EditText) rootView
                .findViewById(R.id.feedback_contact);

        // The keyboard is requested for the message field through a Runnable handed to ViewHelper
        // rather than directly here.
        ViewHelper.postDelayed(contentInput,new Runnable() {
            @Override
            public void run() {
                SoftInputUtil.showSoftInput(contentInput);
            }
        });

        commitButton = (Button) rootView.findViewById(R.id.commit_btn);
        commitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String msg = contentInput.getText().toString();
                String contact = contactInput.getText().toString();
                // Both fields are required; if either is empty only a hint toast shows and the
                // screen stays open.
                if (TextUtils.isEmpty(contact)
                        || TextUtils.isEmpty(msg)) {

                    ToastUtils.showShortToast(getHostContext(),
                            R.string.feedback_tips);

                } else {
                    StringBuilder mb = new StringBuilder();
                    // Joins the two into one string: message "slow start" and contact "12345"
                    // become "slow start ; 12345".
                    mb.append(msg == null ? "" : msg).append(" ; ")
                            .append(contact == null ? "" : contact);

                    HashMap<String,String> attrs = new HashMap<>();
                    attrs.put("msg",mb.toString());
                    // Sent as event "feedback" with the combined text under the single key "msg".
                    EventReporter.reportEvent(getHostContext(),"feedback",attrs);
                    ToastUtils.showShortToast(getHostContext(),"感谢您的反馈");
                    // Leaves the screen after the thank-you toast, just as the navigation icon
                    // does.
                    getHostActivity().onBackPressed();
                }
            }
        });

    }

    @Override
    public boolean onBackKeyPressed() {
        // The keyboard is hidden first; the base class's result is returned unchanged.
        SoftInputUtil.hideSoftInput(getHostActivity());
        return super.onBackKeyPressed();
    }
}
