package com.galsario.streamer.utils;

import android.content.Intent;
import android.net.Uri;

public final class PlayStoreIntents {
    private PlayStoreIntents() {
    }

    /** The store app's page for the package, then the same page on the web. */
    public static Intent[] createPlayStoreIntents(String packageName) {
        return new Intent[] {
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))};
    }
}
