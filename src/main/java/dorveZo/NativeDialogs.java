/*
 * Shows Android alert dialogs with up to three buttons, either plain or with a single-line text
 * field, and wraps a few window and audio-focus calls for the owning activity. Both dialog methods
 * build their dialog inside runOnUiThread, so they can be called from any thread and return before
 * the dialog appears. Button presses and cancels reach the caller only through the listeners
 * passed in. The text dialog tags its field with id 3322, which GetDialogText later looks up, so
 * text can only be read from dialogs built by ShowKeyboardInput. Both dialog methods share one
 * cached constructor lookup held by the instance.
 */
package dorveZo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.lang.reflect.Constructor;

public class NativeDialogs {

    private Activity mActivity = null;
    private AudioManager mAudioManager = null;
    /**
     * Static, so the counter is shared by all instances; it starts at 0 and is incremented before
     * it is returned, so the first getNumber call returns 1, the next 2.
     */
    private static int number = 0;

    public NativeDialogs(Activity activity) {
        mActivity = activity;
        // The audio service is fetched once here and reused by every audio method below.
        mAudioManager = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    // Returns the next number of an increasing counter
    public static int getNumber() {
        number++;
        return number;
    }

    /*
     * TEXT INPUT FUNCTION, KEYBOARD CONTROLS, FOCUS, ETC.
     * =========================================================================
     */

    public String GetDialogText(AlertDialog dialog) {
        // 3322 is the id ShowKeyboardInput gives its EditText, so the dialog passed in must come
        // from that method for findViewById to find the field.
        EditText text = (EditText) dialog.findViewById(3322);
        return text.getText().toString();
    }

    /**
     * Cached reflective handle for AlertDialog.Builder(Context, int), looked up on first use by
     * either dialog method and reused afterwards.
     */
    private Constructor AlertDialog_Builder_constructor = null;

    public void ShowKeyboardInput(final String title, final String text, final String defaultText, final boolean usePasswordMod, final String[] buttons,
                                  final DialogInterface.OnClickListener clickCallback, final DialogInterface.OnCancelListener cancelCallback, final int dialogStyle) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = null;

                // The themed Builder constructor exists from API 11; below that, and whenever the
                // reflective lookup or call throws, the one-argument Builder is used, so
                // dialogStyle is then ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        if (AlertDialog_Builder_constructor == null)
                            AlertDialog_Builder_constructor = AlertDialog.Builder.class.getConstructor(Context.class, int.class);

                        // Styles 4 and 5 exist only from API 14, so below it they are shifted down by
                        // two before use. For example, 5 becomes 3, and 4 becomes 2.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && (dialogStyle == 4 || dialogStyle == 5)) {
                            alert = (AlertDialog.Builder)AlertDialog_Builder_constructor.newInstance(mActivity,  dialogStyle - 2);
                        } else
                            alert = (AlertDialog.Builder)AlertDialog_Builder_constructor.newInstance(mActivity, dialogStyle);

                    } catch (Exception ex) {
                        alert = new AlertDialog.Builder(mActivity);
                    }
                } else
                    alert = new AlertDialog.Builder(mActivity);

                alert.setTitle(title);
                alert.setMessage(text);

                // The field starts with defaultText and the cursor after its last character;
                // password mode only adds the password variation to the plain text class.
                final EditText input = new EditText(mActivity);
                if (usePasswordMod) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                input.setText(defaultText);
                input.setSelection(input.length());
                input.setId(3322);

                alert.setView(input);

                // Buttons map by position: the first to positive, the second to neutral, the third
                // to negative. Entries past the third are ignored and an empty array gives a
                // dialog with no buttons. All three share clickCallback, which tells them apart by
                // its which argument.
                if (buttons.length > 0)
                    alert.setPositiveButton(buttons[0], clickCallback);

                if (buttons.length > 1)
                    alert.setNeutralButton(buttons[1], clickCallback);

                if (buttons.length > 2)
                    alert.setNegativeButton(buttons[2], clickCallback);

                alert.setOnCancelListener(cancelCallback);

                // The dialog is created before the key listener is attached because the listener
                // needs this AlertDialog reference to hide it and to pass it to the callback.
                final AlertDialog alertDialog = alert.create();
                input.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        // Check if the right key was pressed
                        if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            // Only the key-down of Enter gets here, so one press reports once.
                            // hide() leaves the dialog undismissed, so GetDialogText can still
                            // read its field inside the callback.
                            alertDialog.hide();
                            // Notify the click callback with the text field's id as the button value
                            clickCallback.onClick(alertDialog, 3322);
                            // Returning true consumes the Enter key so the field does not also
                            // handle it.
                            return true;
                        }

                        return false;
                    }
                });
                alertDialog.show();
            }
        });
    }
    /*
     * END TEXT INPUT FUNCTION, KEYBOARD CONTROLS, FOCUS, ETC.
     * =========================================================================
     */

    /*
     * ANDROID ALERT MESSAGE BOX
     * =========================================================================
     */
    public void ShowMessageBox(final String title, final String text, final String[] buttons,
                               final DialogInterface.OnClickListener clickCallback, final DialogInterface.OnCancelListener cancelCallback, final int dialogStyle) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = null;

                // Same builder selection as in ShowKeyboardInput, including the style shift below
                // API 14.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        if (AlertDialog_Builder_constructor == null)
                            AlertDialog_Builder_constructor = AlertDialog.Builder.class.getConstructor(Context.class, int.class);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && (dialogStyle == 4 || dialogStyle == 5)) {
                            alert = (AlertDialog.Builder)AlertDialog_Builder_constructor.newInstance(mActivity,  dialogStyle - 2);
                        } else
                            alert = (AlertDialog.Builder)AlertDialog_Builder_constructor.newInstance(mActivity, dialogStyle);

                    } catch (Exception ex) {
                        alert = new AlertDialog.Builder(mActivity);
                    }
                } else
                    alert = new AlertDialog.Builder(mActivity);

                alert.setTitle(title);
                alert.setMessage(text);

                if (buttons.length > 0)
                    alert.setPositiveButton(buttons[0], clickCallback);

                if (buttons.length > 1)
                    alert.setNeutralButton(buttons[1], clickCallback);

                if (buttons.length > 2)
                    alert.setNegativeButton(buttons[2], clickCallback);

                // Unlike ShowKeyboardInput there is no text field or Enter handling, so only the
                // buttons and cancel reach the caller.
                alert.setOnCancelListener(cancelCallback);

                alert.create().show();
            }
        });
    }
    /*
     * END ANDROID ALERT MESSAGE BOX
     * =========================================================================
     */

    
    /* Sets or clears the keep-screen-on flag of the activity's window. */
    public void setKeepScreenOn(final boolean setOn) {
        // The flag change is posted to the UI thread, so getKeepScreenOn called right after may
        // still report the previous state.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (setOn)
                    mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public boolean getKeepScreenOn() {
        // Reads the window's flags directly on the calling thread; true only while
        // FLAG_KEEP_SCREEN_ON is set.
        return (mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    public boolean isMusicActive() {
        return mAudioManager.isMusicActive();
    }

    public int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener l) {
        // Returns the AudioManager's result code unchanged.
        return mAudioManager.abandonAudioFocus(l);
    }

    public int requestAudioFocus(AudioManager.OnAudioFocusChangeListener l, int streamType, int durationHint) {
        // A hint of 4 (AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) exists only from API 19, so below 19 it
        // falls back to AUDIOFOCUS_GAIN_TRANSIENT. Every other case passes the caller's hint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && durationHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            return mAudioManager.requestAudioFocus(l, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        else
            return mAudioManager.requestAudioFocus(l, streamType, durationHint);
    }
}
