/*
 * Saves Base64 text through Documents.saveImageToExternal, then checks that the decoded bytes sit
 * under the public Pictures directory in the given folder and that the file's path was passed to
 * the media scanner.
 */
package com.BrasaLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Saving a photo under Pictures (job 15). */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    @Test
    public void savesDecodedImageUnderPicturesAndScansIt() throws Exception {
        // The activity is built only for its side effect; the controller is not kept.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        assertTrue(Documents.saveImageToExternal("a.png", Base64.encodeToString(image, Base64.DEFAULT), "/Album"));
        // "/Album" is appended to DIRECTORY_PICTURES, so the expected file is
        // Pictures/Album/a.png, and its bytes must equal the array before encoding.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Album"), "a.png");
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }
}
