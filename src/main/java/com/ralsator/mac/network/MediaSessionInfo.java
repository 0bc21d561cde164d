/*
 * Names a phone media session by package and display name; equality and hashing use the package
 * alone, so two entries for one package are equal even when their names differ.
 */
package com.ralsator.mac.network;

import java.util.Objects;

/**
 * Represents a media session advertised by the phone.
 */
public class MediaSessionInfo {
    public final String packageName;
    public final String appName;

    public MediaSessionInfo(String packageName, String appName) {
        this.packageName = packageName;
        // A null or blank app name falls back to the package name, which toString then shows.
        this.appName = appName != null && !appName.isBlank() ? appName : packageName;
    }

    @Override
    public String toString() {
        return appName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaSessionInfo)) return false;
        MediaSessionInfo that = (MediaSessionInfo) o;
        return Objects.equals(packageName, that.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(packageName);
    }
}
