/*
 * Base fragment that builds a layout of optional header, content and status views inside
 * fragment_container. onCreateView calls the create hooks in the order header, status, content,
 * then adds header, content and status to the container. onActivityCreated then runs initView and
 * afterViewInit, so subclasses can use the finished view in initView. A single progress dialog is
 * created lazily, shown only while isFragmentActive holds, and dismissed with the view references
 * in onDestroyView.
 */
package com.seldetor.trace.fragment;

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

import com.seldetor.core.utils.ViewHelper;
import com.seldetor.trace.theme.ThemeManager;
import com.ixvomex.trace_wechat.R;

public class BaseFragment extends Fragment {

    protected View headerView; // optional header view
    protected View contentView; // required view. It will be hidden when status view shows.
    protected View statusView; // required status view, including loading,error and empty status.

    protected ProgressDialog progressDialog;

    /**
     * The default returns the current field, which is null on first creation and after
     * onDestroyView.
     */
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return headerView;
    }

    protected View createStatusView(LayoutInflater inflater, ViewGroup container) {
        return statusView;
    }

    /**
     * The default content is a TextView with 20 px padding showing the class simple name.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        TextView textView = new TextView(getContext());
        textView.setPadding(20, 20, 20, 20);
        textView.setText(getFragmentTag());
        return textView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.fragment_container, null);
        headerView = createHeaderView(inflater, container);
        statusView = createStatusView(inflater, container);
        // Content is created last, so a subclass's createContentView can already see headerView
        // and statusView.
        contentView = createContentView(inflater, container, savedInstanceState);
        ViewHelper.addChildView(parent, headerView, null);
        // Content and status share the same MATCH_PARENT params, so each fills the container and
        // setContentHidden decides which one the user sees.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        parent.addView(contentView, params);
        ViewHelper.addChildView(parent, statusView, params);
        // Only the header gets the theme background.
        ThemeManager.getInstance().applyBackground(headerView);
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here, not in onCreateView, so getView() returns the finished layout and the
        // activity is attached.
        setUpFragment();
    }

    protected void setUpFragment () {
        initView(getView());
        afterViewInit();
    }


    protected void afterViewInit () {
        // nothing to do
    }

    protected void initView(View view) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view fields are cleared and the dialog is dismissed and dropped, so the next
        // showProgressDialog builds a new dialog.
        headerView = null;
        contentView = null;
        statusView = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * used for fragment transaction
     * @return the tag of fragment
     */
    protected String getFragmentTag() {
        // The simple class name, for example "AudioFragment".
        return getClass().getSimpleName();
    }

    /**
     * hide or show content view; does nothing if there is no status view
     * @param hidden true to hide the content view
     */
    public void setContentHidden (boolean hidden) {
        if (statusView == null) {
            return;
        }
        ViewHelper.setVisibility(contentView, !hidden);
    }

    public void showLoadingDialog () {
        showProgressDialog(getString(R.string.loading));
    }

    public void showProgressDialog (String message) {
        // The dialog is made once and reused; its message is updated even when the fragment is
        // inactive, but it is shown only when active.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setMessage(message);
        if (isFragmentActive()) {
            progressDialog.show();
        }
    }

    public void hideLoadingDialog () {
        if(progressDialog != null && isFragmentActive()) {
            // hide keeps the dialog for reuse until onDestroyView dismisses it.
            progressDialog.hide();
        }
    }

    @TargetApi(17)
    public boolean isFragmentActive () {
        Activity activity = getActivity();
        // Activity.isDestroyed exists only from API 17, so older versions check only isFinishing
        // and the fragment state.
        return (activity != null) &&
                !activity.isFinishing() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) &&
                (isAdded() && !isDetached() && !isRemoving());
    }

    /**
     * return true if this fragment has catched the event.
     */
    public boolean handleBackPressed () {
        return false;
    }

    protected View findView (int resId) {
        // Searches the whole activity hierarchy rather than this fragment's view, and needs an
        // attached activity.
        return getActivity().findViewById(resId);
    }

}
