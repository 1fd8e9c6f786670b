// Stand-in for the ADSuyi ad SDK: one loaded interstitial ad (none ever loads).
package cn.admobiletop.adsuyi.ad.data;

public interface ADSuyiInterstitialAdInfo extends ADSuyiAdInfo {
}
