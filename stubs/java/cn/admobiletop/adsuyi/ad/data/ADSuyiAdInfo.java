// Stand-in for the ADSuyi ad SDK: one loaded ad. The stand-in loads none, so nothing implements it.
package cn.admobiletop.adsuyi.ad.data;

public interface ADSuyiAdInfo {
    String getPlatform();

    String getPlatformPosId();
}
