/*
 * Tests a helper that builds native AlertDialogs for the game, toggles keep-screen-on, forwards
 * audio focus calls to AudioManager and hands out a rising number. Dialogs are shown on the main
 * looper, so each check idles it first. Button presses reach the shared click listener, which
 * records the which value, and a cancellation bumps a counter.
 */
package dorveZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Native dialogs, keep-screen-on, audio focus and the counter (jobs 35 to 39). */
@RunWith(RobolectricTestRunner.class)
public class NativeDialogsTest {
    private Activity activity;
    private NativeDialogs dialogs;
    /**
     * Every which value the click listener receives, in order, across the dialogs of one test.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private int cancels;
    private final DialogInterface.OnClickListener click = (dialog, which) -> clicks.add(which);
    private final DialogInterface.OnCancelListener cancel = dialog -> cancels++;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        dialogs = new NativeDialogs(activity);
    }

    /**
     * Runs the posted show call before reading Robolectric's latest AlertDialog; without the idle,
     * the previous dialog or none would come back.
     */
    private static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void keyboardInputDialog() {
        dialogs.ShowKeyboardInput("Name", "Your name?", "Ann", false, new String[] {"OK", "Later", "Cancel"}, click, cancel, 0);
        AlertDialog dialog = shown();
        assertEquals("Name", shadowOf(dialog).getTitle().toString());
        assertEquals("Your name?", shadowOf(dialog).getMessage().toString());
        // 3322 is the id the text field is looked up by, and also the which value sent when Enter
        // is pressed in it.
        EditText field = dialog.findViewById(3322);
        assertEquals("Ann", field.getText().toString());
        // Not secure gives input type 1, plain text.
        assertEquals(1, field.getInputType());
        // With three labels, the second goes on the neutral button and the third on the negative
        // one.
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        dialogs.ShowKeyboardInput("Name", "", "", true, new String[] {"OK"}, click, cancel, 0);
        dialog = shown();
        field = dialog.findViewById(3322);
        // Secure gives 129: plain text 1 plus the password variation 128.
        assertEquals(129, field.getInputType());
        field.setText("Bob");
        // Enter in the field closes the dialog and reports 3322 to the click listener, after the
        // earlier positive click of -1.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(dialog.isShowing());
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, 3322), clicks);
        // The typed text can still be read back from the dialog after it has closed.
        assertEquals("Bob", dialogs.GetDialogText(dialog));
    }

    @Test
    public void messageBox() {
        dialogs.ShowMessageBox("Title", "Message", new String[] {"Yes", "No"}, click, cancel, 0);
        AlertDialog dialog = shown();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // With two labels, the second goes on the neutral button, not the negative one.
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(DialogInterface.BUTTON_NEUTRAL), clicks);
        // With no labels the dialog can still be cancelled, which reaches the cancel listener
        // once.
        dialogs.ShowMessageBox("Title", "Message", new String[0], click, cancel, 0);
        shown().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancels);
    }

    /**
     * Reads the theme the dialog's context was built with through the hidden getThemeResId, so
     * styles can be compared without naming them.
     */
    private int themeOfMessageBox(int dialogStyle) {
        dialogs.ShowMessageBox("Title", "Message", new String[0], click, cancel, dialogStyle);
        Context themed = shown().getContext();
        return ReflectionHelpers.callInstanceMethod(themed, "getThemeResId");
    }

    @Test
    public void dialogStyleGoesToTheBuilder() {
        // Only checks that style 3 differs from 2, 4 and 5, not which theme each one picks.
        assertNotEquals(themeOfMessageBox(3), themeOfMessageBox(5));
        assertNotEquals(themeOfMessageBox(3), themeOfMessageBox(4));
        assertNotEquals(themeOfMessageBox(2), themeOfMessageBox(3));
    }

    @Test
    public void keepScreenOn() {
        // Idling before each read lets any posted change to the window take effect.
        dialogs.setKeepScreenOn(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogs.getKeepScreenOn());
        dialogs.setKeepScreenOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogs.getKeepScreenOn());
    }

    @Test
    public void audioFocusPassesTheCallersHint() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = focusChange -> { };
        // The caller's duration hint reaches AudioManager unchanged, checked for both
        // AUDIOFOCUS_GAIN and AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE.
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED,
                dialogs.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        dialogs.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        dialogs.abandonAudioFocus(listener);
        // Abandoning passes the very listener object that requested focus.
        assertSame(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(dialogs.isMusicActive());
        shadowOf(audio).setIsMusicActive(true);
        assertTrue(dialogs.isMusicActive());
    }

    @Test
    public void numberCountsUp() {
        // The counter is static and shared across tests, so only the step of one between two calls
        // is checked.
        int first = NativeDialogs.getNumber();
        assertEquals(first + 1, NativeDialogs.getNumber());
    }
}
