/*
 * Lists the privacy choices; a null name means ALL, while an unknown name makes valueOf throw.
 */
package jp.e3e.airmon.models;

import androidx.annotation.Nullable;

public enum PrivacySetting {
    ALL,
    OUTDOOR_ONLY,
    NONE;
    public static PrivacySetting valueOfWithNull(@Nullable String name) {
       return name == null ? ALL : valueOf(name);
    }
}
