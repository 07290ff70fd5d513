/*
 * Plays tracks from an expansion file and tests the two content providers that serve audio by
 * content URI. The helper builds a real zip of bundled audio assets in the shadow obb folder. Its
 * entries are stored uncompressed, so each one can be opened as an AssetFileDescriptor at an
 * offset into the file. The read helper then compares a descriptor's bytes with the original
 * asset. Static state changed for playback (usingBlob and the DataSource transform) is reset in a
 * finally block.
 */
package com.prirovia.mindfulmagic;

import static com.prirovia.mindfulmagic.AppHost.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import com.prirovia.audioengine.CustomAssetsProvider;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.fragments.PlaylistFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Playback from the expansion file, and the two content providers. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
    /**
     * A new instance is built for each test, so each test gets the context of its own Robolectric
     * application.
     */
    final Application context = RuntimeEnvironment.getApplication();

    /**
     * The whole asset is read into memory. The bytes serve both to build the zip and as the
     * expected result.
     */
    byte[] asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** The app's main expansion file with stored entries for the given tracks. */
    void writeMainExpansionFile(String... tracks) throws Exception {
        // The obb folder only exists once shared storage is mounted.
        AppHost.mountSharedStorage();
        // The file name follows the main.<version>.<package>.obb expansion pattern.
        File file = new File(context.getObbDir(), "main." + ExpansionPackConstants.expansionVersion + "." + context.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String track : tracks) {
                byte[] data = asset("audio/" + track);
                ZipEntry entry = new ZipEntry("audio/" + track);
                // A STORED entry keeps its raw bytes contiguous in the zip. ZipOutputStream
                // requires its size and CRC to be set before putNextEntry, or it throws
                // ZipException.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
    }

    /**
     * The descriptor's stream starts at its offset. The buffer is sized to getLength, and the
     * single read is asserted to fill it, so a short read fails the test.
     */
    byte[] read(AssetFileDescriptor descriptor) throws Exception {
        try (FileInputStream in = descriptor.createInputStream()) {
            byte[] data = new byte[(int) descriptor.getLength()];
            assertEquals(data.length, in.read(data));
            return data;
        }
    }

    @Test
    public void withUsingBlobATrackPlaysFromTheExpansionFileAndAMissingEntryLeavesThePlayer() throws Exception {
        writeMainExpansionFile("morning_calm.mp3", "breath_count.mp3");
        // The first run is a later launch, so this start is not the first launch. The next start
        // sets usingBlob after the splash has read the config, which would otherwise set it back
        // to false.
        AppActivity app = AppHost.startLater();
        // A descriptor's media is told apart by its offset: the entry's in the expansion file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        app = AppHost.start(() -> Globals.usingBlob = true);
        try {
            AssetFileDescriptor launchTrack = Globals.expansionFile.getAssetFileDescriptor("audio/morning_calm.mp3");
            // The launch track's data source must equal the offset of its entry in the expansion
            // file.
            assertEquals(DataSource.toDataSource("at " + launchTrack.getStartOffset()), shadowOf(Globals.mediaPlayer).getDataSource());
            launchTrack.close();
            assertArrayEquals(asset("audio/breath_count.mp3"), read(Globals.expansionFile.getAssetFileDescriptor("audio/breath_count.mp3")));
            PlaylistFragment playlist = app.getPlaylistFragment();
            // Pressing play and then next must keep the same MediaPlayer instance, and it must
            // still be playing.
            click(playlist.getView().findViewById(com.prirovia.audioengine.R.id.pausePlayButton));
            MediaPlayer player = Globals.mediaPlayer;
            assertTrue(player.isPlaying());
            click(playlist.getView().findViewById(com.prirovia.audioengine.R.id.nextTrack));
            assertSame(player, Globals.mediaPlayer);
            assertTrue(player.isPlaying());
        } finally {
            // Both are static, so they are reset even when an assertion fails.
            Globals.usingBlob = false;
            DataSource.reset();
        }
    }

    @Test
    public void theExpansionProviderServesAnEntryOfTheMainExpansionFile() throws Exception {
        writeMainExpansionFile("deep_sleep.mp3");
        AppHost.start();
        ContentResolver resolver = context.getContentResolver();
        // The path after the provider's authority is the entry name inside the main expansion
        // file.
        Uri entry = Uri.parse("content://com.prirovia.mindfulmagic.provider.CustomAPEZProvider/audio/deep_sleep.mp3");
        assertArrayEquals(asset("audio/deep_sleep.mp3"), read(resolver.openAssetFileDescriptor(entry, "r")));
        try {
            // Only FileNotFoundException counts as a pass. An entry that opens fails the test
            // through the AssertionError.
            resolver.openAssetFileDescriptor(Uri.parse("content://com.prirovia.mindfulmagic.provider.CustomAPEZProvider/audio/missing.mp3"), "r");
            throw new AssertionError("a missing entry opened");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void theAssetsProviderOpensAnAssetByContentUriAndReportsAMissingOneAsNotFound() throws Exception {
        // setupContentProvider registers the provider under this authority, so the resolver call
        // below reaches it. The missing case calls openAssetFile directly.
        CustomAssetsProvider provider = Robolectric.setupContentProvider(CustomAssetsProvider.class, "com.prirovia.mindfulmagic.provider.CustomAssetsProvider");
        Uri asset = Uri.parse("content://com.prirovia.mindfulmagic.provider.CustomAssetsProvider/audio/body_scan.mp3");
        assertArrayEquals(asset("audio/body_scan.mp3"), read(context.getContentResolver().openAssetFileDescriptor(asset, "r")));
        try {
            provider.openAssetFile(Uri.parse("content://com.prirovia.mindfulmagic.provider.CustomAssetsProvider/audio/missing.mp3"), "r");
            throw new AssertionError("a missing asset opened");
        } catch (FileNotFoundException expected) {
        }
    }
}
