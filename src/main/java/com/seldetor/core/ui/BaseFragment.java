/*
 * Base for fragments whose view is a container inflated from fragment_container. It holds an
 * optional header, the content view and an optional footer, each supplied by an overridable
 * factory method. Once the activity is created, initFragment runs initViews on the root view and
 * then initData. One ProgressDialog is made on the first showProgress and reused. onDestroyView
 * dismisses and drops it along with the three view references, while isFragmentAlive guards
 * showing and hiding it.
 */
package com.seldetor.core.ui;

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

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

import com.ixvomex.trace_wechat.R;
import com.seldetor.core.utils.ViewHelper;

public class BaseFragment extends Fragment {

    protected ProgressDialog progressDialog;
    protected View headerView;
    protected View contentView;
    protected View footerView;

    // ********************************************************************************
    // common
    // ********************************************************************************

    protected View findView(@IdRes int viewId) {
        // Searches the host activity's whole view tree, not just this fragment's, and needs an
        // attached fragment because getActivity is null otherwise.
        return getActivity().findViewById(viewId);
    }

    protected String getPageName() {
        return this.getClass().getSimpleName();
    }

    /**
     * hide keeps the dialog so showProgress can reuse it; only onDestroyView dismisses it.
     */
    public void dismissProgress() {
        if (progressDialog != null && isFragmentAlive()) {
            progressDialog.hide();
        }
    }

    // ********************************************************************************
    // lifecycle
    // ********************************************************************************

    protected void initFragment() {
        // getView returns the container built in onCreateView, so initViews sees header, content
        // and footer together.
        initViews(getView());

        initData();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isFragmentAlive() {
        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // isDestroyed exists only from API 17, hence the version check and the TargetApi
        // annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return false;
        }

        /*
         * The isAdded() method returns true if fragment it added to activity, if it is not always
         * false.
         *
         * The isVisible() method returns true if fragment is added to activity and it's view has
         * been added to window too and its visibility is VISIBLE. isVisible() must return false if
         * fragment is removed or not yet added.
         */
        return isAdded() && !isDetached() && !isRemoving();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initFragment();
    }

    public boolean isLazyLoad() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout attributes on the XML root are not applied as
        // layout params; container is only handed to the factory methods.
        ViewGroup containerView = (ViewGroup) inflater.inflate(R.layout.fragment_container, null);

        // By default these return the current field values, which are null on a first creation and
        // after onDestroyView, so no header or footer is added.
        headerView = createHeaderView(inflater, container);
        footerView = createFooterView(inflater, container);
        contentView = createContentView(inflater, container, savedInstanceState);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Header goes first, content second, footer last; addChildView skips a null header or
        // footer, but the content view is added directly and must not be null.
        ViewHelper.addChildView(containerView, headerView, null);
        containerView.addView(contentView, lp);
        ViewHelper.addChildView(containerView, footerView, lp);

        // Called even when the header is null, so overrides must handle null.
        onHeaderCreated(headerView);

        return containerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        headerView = null;
        contentView = null;
        footerView = null;
        // dismiss rather than hide, so the dialog window is removed before the reference is
        // dropped.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    // ********************************************************************************
    // UI
    // ********************************************************************************

    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default content is a padded TextView showing the class's simple name, so a subclass
        // that overrides nothing still shows which page it is.
        TextView textView = new TextView(getContext());
        textView.setPadding(20, 20, 20, 20);
        textView.setText(getPageName());
        return textView;
    }

    protected void onHeaderCreated(View headerView) {

    }

    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return headerView;
    }

    protected View createFooterView(LayoutInflater inflater, ViewGroup container) {
        return footerView;
    }

    protected void initViews(View rootView) {

    }

    protected void initData() {

    }

    /**
     * Returns early while footerView is null, so with the default footer nothing changes;
     * otherwise hidden true sets the content view to GONE.
     */
    public void setContentHidden(boolean hidden) {
        if (footerView == null) {
            return;
        }

        ViewHelper.setVisibility(contentView, !hidden);
    }

    /**
     * The message is updated even when the dialog is not shown. Showing is skipped if the fragment
     * is not alive or the dialog is already visible, and an exception from show is printed instead
     * of thrown.
     */
    public void showProgress(String message) {
        if (progressDialog == null) {
            // Built from getContext, so the first call needs an attached fragment.
            progressDialog = new ProgressDialog(getContext());
        }

        progressDialog.setMessage(message);
        if (isFragmentAlive() && !progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
