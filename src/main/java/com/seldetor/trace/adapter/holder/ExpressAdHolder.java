/*
 * Holds one native express ad in a RecyclerView row whose item view is a bare FrameLayout
 * stretched to the list's width.
 */
package com.seldetor.trace.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeExpressAdInfo;

/**
 * List row of an SDK-rendered native ad: the ad's view is put into a full-width frame.
 */
public class ExpressAdHolder extends RecyclerView.ViewHolder {

    public ExpressAdHolder(ViewGroup parent) {
        super(new FrameLayout(parent.getContext()));
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void bind(ADSuyiNativeExpressAdInfo adInfo) {
        FrameLayout container = (FrameLayout) itemView;
        // A recycled row may still hold an earlier ad's view, so the frame is emptied first. The
        // ad view is also detached from any old parent, because adding a view that already has a
        // parent throws.
        container.removeAllViews();
        View adView = adInfo.getNativeExpressAdView(container);
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
        adInfo.render(container);
    }
}
