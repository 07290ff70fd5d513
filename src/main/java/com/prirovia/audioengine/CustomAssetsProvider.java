/*
 * Lets other components open files bundled in the app's assets through a content provider.
 * openAssetFile takes the URI path without its leading slash as the asset name and opens it
 * through the context's AssetManager. The remaining operations do nothing and return null, 0 or
 * false.
 */
package com.prirovia.audioengine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.FileNotFoundException;
import java.io.IOException;

public class CustomAssetsProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning false reports that the provider did not load; no state is prepared here, and
        // the AssetManager is fetched from getContext() on each open.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        // The base implementation forwards to the five-argument query below, so this overload also
        // returns null.
        return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetManager assetManager = getContext().getAssets();
        String assetName = uri.getPath().substring(1);
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            // openFd only opens assets stored uncompressed in the package; a compressed asset
            // raises IOException here.
            assetFileDescriptor = assetManager.openFd(assetName);
        } catch (IOException e) {
            // A missing or unreadable asset is logged and reported as FileNotFoundException.
            e.printStackTrace();
            throw new FileNotFoundException(e.getMessage());
        }
        return assetFileDescriptor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
