// Stand-in for the APK expansion zip library's provider (com.android.vending.expansion.zipfile),
// which no registry here serves: content://<authority>/<entry path> opens that entry of the app's
// main expansion file, main.<version>.<package>.obb in the app's obb folder (the highest version
// there). It is read-only: query, insert, update and delete do nothing.
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class APEZProvider extends ContentProvider {

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        File mainFile = mainExpansionFile();
        AssetFileDescriptor descriptor = null;
        if (mainFile != null) {
            try {
                descriptor = new ZipResourceFile(mainFile.getPath()).getAssetFileDescriptor(uri.getPath().substring(1));
            } catch (IOException e) {
                descriptor = null;
            }
        }
        if (descriptor == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return descriptor;
    }

    /**
     * Takes the highest-numbered main file it finds, while the real provider reads the main and
     * patch versions from its manifest meta-data and also serves entries of the patch file.
     */
    private File mainExpansionFile() {
        String suffix = "." + getContext().getPackageName() + ".obb";
        File[] files = getContext().getObbDir().listFiles();
        File newest = null;
        long newestVersion = -1;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith("main.") && name.endsWith(suffix)) {
                    try {
                        long version = Long.parseLong(name.substring(5, name.length() - suffix.length()));
                        if (version > newestVersion) {
                            newestVersion = version;
                            newest = file;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return newest;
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
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
