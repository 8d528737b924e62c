/*
 * Stand-in for the Moloco SDK's privacy API, which no package registry serves: it keeps the
 * settings that the app hands it.
 */
package com.moloco.sdk.publisher.privacy;

public class MolocoPrivacy {

    private static PrivacySettings privacySettings;

    public static void setPrivacy(PrivacySettings settings) {
        privacySettings = settings;
    }

    public static class PrivacySettings {
        final boolean isUserConsent;
        final boolean isAgeRestrictedUser;
        final boolean isDoNotSell;

        public PrivacySettings(boolean isUserConsent, boolean isAgeRestrictedUser, boolean isDoNotSell) {
            this.isUserConsent = isUserConsent;
            this.isAgeRestrictedUser = isAgeRestrictedUser;
            this.isDoNotSell = isDoNotSell;
        }
    }
}
