/*
 * Serves expansion-file content under an authority copied from Globals, and builds matching
 * content URIs.
 */
package com.prirovia.audioengine;

import android.net.Uri;

import com.android.vending.expansion.zipfile.APEZProvider;

import java.io.File;

public class CustomAPEZProvider extends APEZProvider {

    /**
     * Copied when the class initializes, so Globals.APEZProviderAuthority must be set first; later
     * changes to it are not seen.
     */
    private static final String AUTHORITY = Globals.APEZProviderAuthority;

    @Override
    public String getAuthority() {

        return AUTHORITY;
    }

    public static Uri buildUri(final String path) {

        return Uri.parse("content://" + AUTHORITY + File.separator + path);
    }
}
