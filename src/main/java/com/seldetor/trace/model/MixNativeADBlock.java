package com.seldetor.trace.model;

import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo;

/**
 * A list row that shows one loaded mixed (express) native ad instead of items.
 */
public class MixNativeADBlock extends Block {

    public ADSuyiNativeAdInfo ad;

    public static MixNativeADBlock build(ADSuyiNativeAdInfo ad) {
        MixNativeADBlock block = new MixNativeADBlock();
        block.type = 1005;
        block.ad = ad;
        return block;
    }
}
