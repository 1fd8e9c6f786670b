// Stand-in for the ADSuyi ad SDK: one loaded native ad (none ever loads).
package cn.admobiletop.adsuyi.ad.data;

public interface ADSuyiNativeAdInfo extends ADSuyiAdInfo {
}
