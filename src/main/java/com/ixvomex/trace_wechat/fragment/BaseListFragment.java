/*
 * Builds a list screen from a toolbar header, inflated from the title bar layout, and a content
 * view holding a recycler view. The recycler view gets a linear layout manager, a spacing
 * decoration and whatever adapter a subclass returns. createContentView calls setupRecyclerView,
 * which fills the shared recyclerView field.
 */
package com.ixvomex.trace_wechat.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.dg;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.home.SpaceItemDecoration;

public abstract class BaseListFragment extends BaseFragment {

    /**
     * Stays null until setupRecyclerView runs during content view creation.
     */
    protected RecyclerView recyclerView;

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.title_bar, container, false);
        toolbar.a(new NavigationClickListener(this));
        return toolbar;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        setupRecyclerView(view);
        return view;
    }

    protected void setupRecyclerView(View view) {
        // Looked up inside the freshly inflated view, which is not yet attached to the fragment.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.a(new LinearLayoutManager(h()));
        // createAdapter runs each time the content view is built.
        recyclerView.a(createAdapter());
        recyclerView.a(new SpaceItemDecoration(4));
    }

    protected abstract dg createAdapter();
}
