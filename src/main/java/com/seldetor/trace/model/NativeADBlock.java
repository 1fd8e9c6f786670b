package com.seldetor.trace.model;

import com.qq.e.ads.nativ.NativeUnifiedADData;

/**
 * A list row that shows one loaded native ad instead of items.
 */
public class NativeADBlock extends Block {

    public NativeUnifiedADData ad;

    public NativeADBlock(int type, NativeUnifiedADData ad) {
        this.type = type;
        this.ad = ad;
    }

    public static NativeADBlock build(NativeUnifiedADData ad) {
        return new NativeADBlock(1004, ad);
    }
}
