// Stand-in for the ADSuyi ad SDK: padding (left, top, right, bottom) of a rendered native ad (not kept: none renders).
package cn.admobiletop.adsuyi.ad.entity;

public class ADSuyiAdNativeStyle {
    public ADSuyiAdNativeStyle(int left, int top, int right, int bottom) {
    }
}
