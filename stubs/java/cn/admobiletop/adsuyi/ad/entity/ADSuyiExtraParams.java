// Stand-in for the ADSuyi ad SDK: extra ad request options (no ad is requested, so none are kept).
package cn.admobiletop.adsuyi.ad.entity;

public class ADSuyiExtraParams {

    public static class Builder {
        public Builder adSize(ADSuyiAdSize size) {
            return this;
        }

        public Builder nativeAdPlayWithMute(boolean mute) {
            return this;
        }

        public Builder nativeStyle(ADSuyiAdNativeStyle style) {
            return this;
        }

        public ADSuyiExtraParams build() {
            return new ADSuyiExtraParams();
        }
    }
}
