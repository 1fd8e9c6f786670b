// Stand-in for the ADSuyi ad SDK: requested ad size in pixels (no ad is requested, so it is not kept).
package cn.admobiletop.adsuyi.ad.entity;

public class ADSuyiAdSize {
    public ADSuyiAdSize(int width, int height) {
    }
}
