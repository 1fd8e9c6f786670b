/*
 * When its text is tapped, loads the title and body strings for the chosen agreement. It then
 * starts DispatcherActivity to host AgreementFragment with them. Any type other than 0 opens the
 * user agreement.
 */
package com.seldetor.trace.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.fragment.AgreementFragment;
import com.ixvomex.trace_wechat.R;

/**
 * A link in the privacy statement that opens one agreement page in DispatcherActivity:
 * type 0 the privacy policy, 1 the user agreement.
 */
public class LinkSpan extends ClickableSpan {
    private final Context context;
    private final int type;

    public LinkSpan(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // Only 0 selects the privacy policy, so 1 and every other value fall through to the user
        // agreement.
        String title = context.getString(type == 0 ? R.string.privacy_policy : R.string.user_agreement);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", context.getString(type == 0 ? R.string.privacy_policy_content : R.string.user_agreement_content));
        Intent intent = new Intent(context, DispatcherActivity.class);
        // The title goes both into this top-level extra and inside the fragment's f_args bundle,
        // together with the body text.
        intent.putExtra("title", title);
        intent.putExtra("f_name", AgreementFragment.class.getName());
        intent.putExtra("f_args", args);
        context.startActivity(intent);
    }
}
