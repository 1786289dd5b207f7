/*
 * Stand-in for the Simple Facebook library: who sees a post.
 */
package com.sromku.simple.fb.entities;

public class Privacy {
    public enum PrivacySettings {
        ALL_FRIENDS
    }

    PrivacySettings settings;

    public static class Builder {
        private final Privacy privacy = new Privacy();

        public Builder setPrivacySettings(PrivacySettings settings) {
            privacy.settings = settings;
            return this;
        }

        public Privacy build() {
            return privacy;
        }
    }
}
