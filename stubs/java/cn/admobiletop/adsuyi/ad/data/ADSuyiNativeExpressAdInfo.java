// Stand-in for the ADSuyi ad SDK: one loaded native ad rendered by the SDK (none ever loads).
package cn.admobiletop.adsuyi.ad.data;

public interface ADSuyiNativeExpressAdInfo extends ADSuyiNativeAdInfo {
}
