// Stand-in for the ADSuyi ad SDK's init options: only the app id is kept (for the log); the rest mean nothing without an SDK.
package cn.admobiletop.adsuyi.config;

public class ADSuyiInitConfig {
    public final String appId;

    private ADSuyiInitConfig(String appId) {
        this.appId = appId;
    }

    public static class Builder {
        private String appId;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder agreePrivacyStrategy(boolean agree) {
            return this;
        }

        public Builder isCanUseOaid(boolean canUse) {
            return this;
        }

        public Builder isCanUseWifiState(boolean canUse) {
            return this;
        }

        public Builder isCanUseLocation(boolean canUse) {
            return this;
        }

        public Builder isCanUsePhoneState(boolean canUse) {
            return this;
        }

        public Builder filterThirdQuestion(boolean filter) {
            return this;
        }

        public Builder openFloatingAd(boolean open) {
            return this;
        }

        public ADSuyiInitConfig build() {
            return new ADSuyiInitConfig(appId);
        }
    }
}
