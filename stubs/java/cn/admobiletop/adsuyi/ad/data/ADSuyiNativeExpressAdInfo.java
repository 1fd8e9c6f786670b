// Stand-in for the ADSuyi ad SDK: one loaded native ad rendered by the SDK (none ever loads).
package cn.admobiletop.adsuyi.ad.data;

import android.view.View;
import android.view.ViewGroup;

public interface ADSuyiNativeExpressAdInfo extends ADSuyiNativeAdInfo {

    View getNativeExpressAdView(ViewGroup container);

    void render(ViewGroup container);
}
