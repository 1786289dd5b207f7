/*
 * Stand-in for the Simple Facebook library: the app's settings for it.
 */
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {
    String appId;

    public static class Builder {
        private final SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration();

        public Builder setAppId(String appId) {
            configuration.appId = appId;
            return this;
        }

        /**
         * The namespace and the permissions are dropped in this stub, unlike Simple Facebook,
         * whose configuration keeps both.
         */
        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return configuration;
        }
    }
}
