/*
 * An EditText set to a single line with no padding and no background, which sends mapped hardware
 * keys to the native side as codes tagged with the index of the window in mFocus. Its input
 * connection is wrapped so that a one-character backspace from the soft keyboard arrives as key
 * DEL events and passes through the same onKeyDown and onKeyUp. RFWindow also calls convertKey
 * through RFCommon.mEditBox, so this class holds the key-code table for the whole app.
 */
package com.FenviRen;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class RFEdit extends EditText {
    public RFWindow mParent;
    /**
     * Window whose miIndex tags the key codes; if it is null when a mapped key arrives, the
     * exception is printed and the key goes to the EditText instead.
     */
    public RFWindow mFocus;
    public boolean mbPassword;

    public RFEdit(Context context) {
        super(context);
        try {
            mParent = null;
            mFocus = null;
            mbPassword = false;

            // set option
            setSingleLine();
            setPadding(0, 0, 0, 0);
            setBackgroundColor(Color.TRANSPARENT);
            setTextIsSelectable(false);
        } catch(Exception e) { e.printStackTrace(); }


    }

    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        try {
            InputConnection oConnection = super.onCreateInputConnection(outAttrs);

            // Wrapping keeps normal typing unchanged and changes only deleteSurroundingText.
            return new RFKeyboard(oConnection, true);
        } catch(Exception e) { e.printStackTrace(); }

        // Reached only if creating the connection threw.
        return null;
    }

    public boolean onKeyDown(int iKey, KeyEvent oEvent) {
        try {
            int iCode = convertKey(iKey);

            if (iCode > 0) {
                RFJNI.onKeyDown(mFocus.miIndex, iCode);
                // backspace is passed on to the edit control as well
                if (iKey != KeyEvent.KEYCODE_DEL) return  true;
            }
        } catch(Exception e) { e.printStackTrace(); }

        // Keys that are not mapped, and DEL after native code has seen it, reach the EditText
        // here, so backspace also removes text from the box.
        return super.onKeyDown(iKey, oEvent);
    }

    public boolean onKeyUp(int iKey, KeyEvent oEvent) {
        try {
            int iCode = convertKey(iKey);

            if (iCode > 0) {
                RFJNI.onKeyUp(mFocus.miIndex, iCode);
                if (iKey != KeyEvent.KEYCODE_DEL) return true;
            }
        } catch(Exception e) { e.printStackTrace(); }

        return super.onKeyUp(iKey, oEvent);
    }

    /**
     * Returns a positive code for each mapped key and -1 for the rest, and callers act only on
     * codes above 0; F1 (131) maps to 112 and F12 (142) maps to 123.
     */
    public int convertKey(int iKey) {
        switch(iKey) {
            case KeyEvent.KEYCODE_BACK:
                return 65539;
            case KeyEvent.KEYCODE_MENU:
                return 65554;
            case KeyEvent.KEYCODE_DEL:
                return 8;
            case KeyEvent.KEYCODE_ENTER:
                return 13;
            case KeyEvent.KEYCODE_TAB:
                return 9;
            case KeyEvent.KEYCODE_ESCAPE:
                return 27;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 37;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 38;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 39;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 40;
        }

        // function keys F1..F12
        if (iKey >= KeyEvent.KEYCODE_F1 && iKey <= KeyEvent.KEYCODE_F12) return iKey - 19;

        return -1;
    }

    /**
     * Turns the soft keyboard's single-character backspace into a DEL key press and release.
     */
    private class RFKeyboard extends InputConnectionWrapper {
        public RFKeyboard(InputConnection oTarget, boolean iMutable) {
            super(oTarget, iMutable);
        }

        @Override
        public boolean deleteSurroundingText(int iBeforeLen, int iAfterLen) {
            // Only a one-character backward delete is rewritten; longer or forward deletes go to
            // the wrapped connection unchanged.
            if (iBeforeLen == 1 && iAfterLen == 0) {
                try {
                    // The non-short-circuit & sends the key-up even when the key-down returns
                    // false, and the result is true only if both succeed.
                    return
                            sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &
                                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                } catch(Exception e) { e.printStackTrace(); }
            }

            return super.deleteSurroundingText(iBeforeLen, iAfterLen);
        }
    }
}
