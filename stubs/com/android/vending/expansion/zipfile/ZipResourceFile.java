// Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile), which no
// registry here serves: opens a zip file and hands out descriptors over its stored entries, whose
// data offsets Apache commons-compress finds.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

public class ZipResourceFile {
    private final File file;
    /** Entry name to {data offset, length}, for stored entries only. */
    private final HashMap<String, long[]> storedEntries = new HashMap<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        file = new File(zipFileName);
        try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
            for (Enumeration<ZipArchiveEntry> entries = zip.getEntries(); entries.hasMoreElements(); ) {
                ZipArchiveEntry entry = entries.nextElement();
                // A compressed entry can't be read in place through a descriptor.
                if (entry.getMethod() == ZipArchiveEntry.STORED) {
                    storedEntries.put(entry.getName(), new long[] {entry.getDataOffset(), entry.getSize()});
                }
            }
        }
    }

    /** Null when the zip holds no stored entry of that name. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        long[] entry = storedEntries.get(assetPath);
        if (entry == null) {
            return null;
        }
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(descriptor, entry[0], entry[1]);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
