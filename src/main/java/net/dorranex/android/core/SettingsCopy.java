package net.dorranex.android.core;

/** Copy decisions for the Settings screen. */
public final class SettingsCopy {

    private SettingsCopy() {}

    /** True when the profile's address is plain http, so the connection is not encrypted. */
    public static boolean plaintext(Profile profile) {
        try {
            return GatewayUrl.parse(profile.url).plaintext;
        } catch (GatewayUrl.InvalidUrlException e) {
            // Stored profiles always parse; an address that does not is not plain http either.
            return false;
        }
    }
}
