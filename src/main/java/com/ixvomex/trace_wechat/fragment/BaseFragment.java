/*
 * Builds a fragment's view as a vertical stack of an optional header, a content view and an
 * optional footer, each supplied by an overridable create method, then calls subclass hooks once
 * the activity exists. onCreateView fills the header, footer and content fields and appends them
 * in that order. onActivityCreated runs initView, which calls onContentViewCreated with the root
 * view and then onInit. onDestroyView releases the same fields and the lazily made progress
 * dialog.
 */
package com.ixvomex.trace_wechat.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvomex.trace_wechat.R;
import com.seldetor.core.utils.ViewHelper;
import com.seldetor.trace.theme.ThemeManager;

public class BaseFragment extends Fragment {
    protected View headerView;
    protected View contentView;
    protected View footerView;
    protected ProgressDialog progressDialog;

    /**
     * The default returns the current field, which is null on first creation and again after
     * onDestroyView, so a subclass that wants a header overrides this.
     */
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return headerView;
    }

    protected View createFooterView(LayoutInflater inflater, ViewGroup container) {
        return footerView;
    }

    /**
     * Fallback content: a padded TextView showing getTitleText, which is the class's simple name
     * unless a subclass overrides it.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tv = new TextView(getContext());
        tv.setPadding(20, 20, 20, 20);
        tv.setText(getTitleText());
        return tv;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's own root params are not applied. The created
        // views are then appended to it in header, content, footer order.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_container, null);
        headerView = createHeaderView(inflater, container);
        footerView = createFooterView(inflater, container);
        contentView = createContentView(inflater, container, savedInstanceState);
        ViewHelper.addChildView(root, headerView, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(contentView, params);

        ViewHelper.addChildView(root, footerView, params);
        // Background theming is applied to the header only, not to the content or footer.
        ThemeManager.getInstance().applyBackground(headerView);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    /**
     * onContentViewCreated receives getView(), the whole root rather than contentView, so
     * subclasses can find ids in the header, content and footer alike. onInit runs only after that
     * binding step.
     */
    protected void initView() {
        onContentViewCreated(getView());
        onInit();
    }

    protected void onContentViewCreated(View view) {

    }

    protected void onInit() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        headerView = null;
        contentView = null;
        footerView = null;
        // The dialog is dismissed rather than hidden, and the reference is dropped, so a
        // showProgress call after the view is rebuilt creates a fresh dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public boolean isBackHandled() {
        return false;
    }

    protected String getTitleText() {
        return this.getClass().getSimpleName();
    }

    public void setContentHidden(boolean hidden) {
        if (footerView != null) {
            ViewHelper.setVisibility(contentView, !hidden);
        }
    }

    /**
     * Reuses one dialog across calls and only changes its message. hideProgress hides it but keeps
     * the instance for the next call.
     */
    public void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }

        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    /**
     * Activity.isDestroyed exists only from API 17, so on older devices that check is skipped and
     * the remaining conditions decide.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected boolean isFragmentActive() {
        Activity activity = getActivity();

        return activity != null && !activity.isFinishing()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())
                && isAdded()
                && !isDetached()
                && !isRemoving();
    }

    /**
     * Searches the host activity's whole view tree, not just this fragment's. getActivity() is
     * null when the fragment is detached, so call this only while attached.
     */
    protected View findView(int id) {
        return getActivity().findViewById(id);
    }
}
