/*
 * Robolectric tests of input travelling from Android views to the engine: touches, key codes
 * mapped to engine codes, text typed through the edit box's InputConnection, edit box placement
 * and style, the blinking caret, and keyboard height and rotation. setUp creates one shown 100×100
 * window and clears the log, so each test sees only its own calls. Engine log lines read "name
 * index args", and mIndex holds the window's index with the surrounding spaces, ready to splice
 * into expected lines.
 */
package com.FenviRen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private ActivityController<RFClient> mController;
    private RFCommon mCommon;
    private RFWindow mWindow;
    private String mIndex;

    @Before
    public void setUp() {
        // The activity's window is given focus, as on a device, before views receive input.
        mController = Engine.start().windowFocusChanged(true);
        mCommon = Engine.common();
        // The window is placed at x 30, but touch coordinates reach the engine relative to the
        // window.
        mWindow = mCommon.createWindow(null, 30, 0, 100, 100);
        mCommon.showWindow(mWindow, View.VISIBLE);
        mIndex = " " + mWindow.miIndex + " ";
        Engine.calls(".*");
    }

    private boolean touch(int iAction) {
        // Down time 0, event time 0, x 10, y 20, meta state 0.
        return mWindow.dispatchTouchEvent(MotionEvent.obtain(0, 0, iAction, 10, 20, 0));
    }

    private static boolean key(View oView, int iAction, int iKey) {
        return oView.dispatchKeyEvent(new KeyEvent(iAction, iKey));
    }

    private static InputConnection input() {
        // Each call asks the edit box for a new InputConnection.
        return RFCommon.mEditBox.onCreateInputConnection(new EditorInfo());
    }

    @Test
    public void touchesReachTheEngine() {
        assertTrue(touch(MotionEvent.ACTION_DOWN));
        touch(MotionEvent.ACTION_UP);
        // The action travels as MotionEvent's own value: 0 down, 1 up.
        assertEquals(Arrays.asList("onTouch" + mIndex + "10 20 0", "onTouch" + mIndex + "10 20 1"), Engine.calls("onTouch"));
    }

    @Test
    public void pendingMessageSwallowsOnlyNewGestures() {
        touch(MotionEvent.ACTION_DOWN);
        // While a posted message is pending, the gesture already in progress (move 2, up 1) still
        // reaches the engine. A new down is consumed, returning true, but never sent.
        mCommon.onPostMessage();
        assertTrue(touch(MotionEvent.ACTION_MOVE));
        touch(MotionEvent.ACTION_UP);
        assertTrue(touch(MotionEvent.ACTION_DOWN));
        assertEquals(Arrays.asList("onTouch" + mIndex + "10 20 0", "onTouch" + mIndex + "10 20 2", "onTouch" + mIndex + "10 20 1"), Engine.calls("onTouch"));

        // Running the looper handles the message, so the next down reaches the engine again.
        Engine.idle(0);
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(Collections.singletonList("onTouch" + mIndex + "10 20 0"), Engine.calls("onTouch"));

        // A cancel (3) ends the gesture. A down after the next post is then a new gesture and is
        // dropped.
        touch(MotionEvent.ACTION_CANCEL);
        mCommon.onPostMessage();
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(Collections.singletonList("onTouch" + mIndex + "10 20 3"), Engine.calls("onTouch"));
    }

    @Test
    public void keysAreMappedSentAndConsumed() {
        // Each pair is an Android key code and the engine code it must become.
        int[][] zKeys = { { KeyEvent.KEYCODE_BACK, 65539 }, { KeyEvent.KEYCODE_MENU, 65554 }, { KeyEvent.KEYCODE_ENTER, 13 },
                { KeyEvent.KEYCODE_TAB, 9 }, { KeyEvent.KEYCODE_ESCAPE, 27 }, { KeyEvent.KEYCODE_DPAD_LEFT, 37 },
                { KeyEvent.KEYCODE_DPAD_UP, 38 }, { KeyEvent.KEYCODE_DPAD_RIGHT, 39 }, { KeyEvent.KEYCODE_DPAD_DOWN, 40 },
                { KeyEvent.KEYCODE_F1, 112 }, { KeyEvent.KEYCODE_F12, 123 } };
        mWindow.requestFocus();
        for (int[] zKey : zKeys) {
            assertTrue(key(mWindow, KeyEvent.ACTION_DOWN, zKey[0]));
            // Both down and up of a mapped key are sent and consumed.
            assertTrue(key(mWindow, KeyEvent.ACTION_UP, zKey[0]));
            assertEquals(Arrays.asList("onKeyDown" + mIndex + zKey[1], "onKeyUp" + mIndex + zKey[1]), Engine.calls("onKey(Down|Up)"));
        }

        // Delete sends engine code 8 on down but returns false, so Android's own handling still
        // runs.
        assertFalse(key(mWindow, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(Collections.singletonList("onKeyDown" + mIndex + 8), Engine.calls("onKey(Down|Up)"));
        // Letter keys send no key event; characters arrive through onChar instead.
        assertFalse(key(mWindow, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(Engine.calls("onKey(Down|Up)").isEmpty());

        mCommon.setFocus(mWindow);
        // Once a window has focus, keys pressed in the edit box are sent with that window's index.
        assertTrue(key(RFCommon.mEditBox, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        assertTrue(key(RFCommon.mEditBox, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        assertEquals(Arrays.asList("onKeyDown" + mIndex + 27, "onKeyUp" + mIndex + 27), Engine.calls("onKey(Down|Up)"));

        mCommon.setEditText("ab");
        // Deleting one character before the cursor becomes a backspace (8) down and up. They are
        // posted, so they appear only after the looper runs, and the box keeps "a".
        input().deleteSurroundingText(1, 0);
        Engine.idle(0);
        assertEquals(Arrays.asList("onKeyDown" + mIndex + 8, "onKeyUp" + mIndex + 8), Engine.calls("onKey(Down|Up)"));
        assertEquals("a", mCommon.getEditText());
    }

    @Test
    public void typingReachesTheFocusWindow() {
        mCommon.setFocus(mWindow);
        InputConnection oInput = input();

        // Committed text is sent one onChar per character and kept in the box.
        oInput.commitText("ab", 1);
        // A newline becomes key 13 and is not inserted, so the text stays "ab".
        oInput.commitText("\n", 1);
        assertEquals("ab", mCommon.getEditText());
        mCommon.setEditSelection(0, 2);
        // With both characters selected, the replacement first sends one backspace per selected
        // character, then the new character.
        oInput.commitText("x", 1);
        // A tab becomes key 9.
        oInput.commitText("\t", 1);
        assertEquals(Arrays.asList("onChar" + mIndex + "a", "onChar" + mIndex + "b", "onKeyDown" + mIndex + 13,
                "onKeyDown" + mIndex + 8, "onKeyDown" + mIndex + 8, "onChar" + mIndex + "x", "onKeyDown" + mIndex + 9), Engine.calls("onChar|onKeyDown"));

        mCommon.setEditText("hello");
        // updateCursor sets text and selection directly and sends nothing to the engine.
        mCommon.updateCursor("hey", 1, 2);
        assertTrue(Engine.calls("onChar|onKeyDown").isEmpty());
        assertEquals("hey", mCommon.getEditText());
        assertArrayEquals(new int[] { 1, 2 }, new int[] { RFCommon.mEditBox.getSelectionStart(), RFCommon.mEditBox.getSelectionEnd() });
    }

    @Test
    public void editBoxIsPlacedStyledAndHidden() {
        RFEdit oEdit = RFCommon.mEditBox;
        mCommon.setFocus(mWindow);
        mCommon.setEditText("hello");
        // True switches the box to password input with masked text; false removes the masking.
        mCommon.setEditType(true);
        assertTrue(oEdit.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, oEdit.getInputType() & InputType.TYPE_MASK_VARIATION);
        mCommon.setEditType(false);
        assertFalse(oEdit.getTransformationMethod() instanceof PasswordTransformationMethod);
        mCommon.setEditColor(1, 2, 3);
        assertEquals(Color.rgb(1, 2, 3), oEdit.getCurrentTextColor());
        mCommon.setEditSize(30);
        assertEquals(30, oEdit.getTextSize(), 0);

        // The four values are left, top, right and bottom.
        mCommon.setEditPos(10, 20, 110, 50);
        assertArrayEquals(new int[] { 10, 20, 110, 50 }, new int[] { oEdit.getLeft(), oEdit.getTop(), oEdit.getRight(), oEdit.getBottom() });
        // A box with zero width is parked at -1, -1, 0, 0 instead of at its given place.
        mCommon.setEditPos(5, 5, 5, 9);
        assertArrayEquals(new int[] { -1, -1, 0, 0 }, new int[] { oEdit.getLeft(), oEdit.getTop(), oEdit.getRight(), oEdit.getBottom() });

        // An end of -1 means the end of the text, which is 5 for "hello".
        mCommon.setEditSelection(1, -1);
        assertArrayEquals(new int[] { 1, 5 }, new int[] { oEdit.getSelectionStart(), oEdit.getSelectionEnd() });
        // A range past the end of the text is ignored, so the selection stays 1..5.
        mCommon.setEditSelection(0, 9);
        // Moving the box to another parent keeps its text and selection.
        mCommon.setEditParent(mWindow);
        assertSame(mWindow, oEdit.getParent());
        assertEquals("hello", mCommon.getEditText());
        assertArrayEquals(new int[] { 1, 5 }, new int[] { oEdit.getSelectionStart(), oEdit.getSelectionEnd() });

        InputMethodManager oInput = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        mCommon.showKeyboard(true);
        assertTrue(shadowOf(oInput).isSoftInputVisible());
        Engine.calls(".*");
        // Hiding the box empties its text and hides the keyboard without sending the removed
        // characters to the engine.
        mCommon.showEdit(View.INVISIBLE);
        assertEquals("", mCommon.getEditText());
        assertFalse(shadowOf(oInput).isSoftInputVisible());
        assertTrue(Engine.calls("onChar|onKeyDown").isEmpty());
    }

    @Test
    public void caretBlinksAtItsMirroredPosition() {
        // The caret is an extra RFWindow, 2 wide and 10 high, appended as the window's last child.
        // It starts invisible.
        mCommon.createCursor(mWindow, 2, 10);
        RFWindow oCaret = (RFWindow) mWindow.getChildAt(mWindow.getChildCount() - 1);
        assertTrue(oCaret.mbOverride);
        assertEquals(View.INVISIBLE, oCaret.getVisibility());

        mCommon.showCursor(mWindow);
        // After showCursor, the caret alternates between visible and invisible every 500 ms.
        Engine.idle(500);
        assertEquals(View.VISIBLE, oCaret.getVisibility());
        Engine.idle(500);
        assertEquals(View.INVISIBLE, oCaret.getVisibility());

        mCommon.setCursorPos(5, 6, false);
        // Placed at 5, 6 with its size of 2×10, the caret spans 5..7 by 6..16.
        assertArrayEquals(new int[] { 5, 6, 7, 16 }, new int[] { oCaret.getLeft(), oCaret.getTop(), oCaret.getRight(), oCaret.getBottom() });
        mCommon.setCursorPos(5, 6, true);
        // Mirrored, x is measured from the right edge of the 100-wide window, so 100 - 5 = 95.
        assertEquals(95, oCaret.getLeft());

        mCommon.hideCursor();
        // After hideCursor, the caret stays invisible through later blink periods.
        Engine.idle(1000);
        assertEquals(View.INVISIBLE, oCaret.getVisibility());
    }

    @Test
    public void keyboardHeightAndRotationReachTheEngine() {
        RFClient.mViews.requestLayout();
        Engine.idle(0);
        // A layout pass reports the soft keyboard height, 0 when no keyboard is shown.
        assertEquals(Collections.singletonList("onKeyboard 0"), Engine.calls("onKeyboard"));

        int iWidth = mCommon.getClientWidth(), iHeight = mCommon.getClientHeight();
        RuntimeEnvironment.setQualifiers("+land");
        // Turning to landscape sends onResize once, swaps client width and height, and resizes the
        // camera view to the new width.
        mController.configurationChange();
        assertEquals(Collections.singletonList("onResize"), Engine.calls("onResize"));
        assertArrayEquals(new int[] { iHeight, iWidth }, new int[] { mCommon.getClientWidth(), mCommon.getClientHeight() });
        assertEquals(iHeight, RFCommon.mCamera.getWidth());

        RuntimeEnvironment.setQualifiers("+keysexposed");
        // A configuration change that keeps the screen size sends no onResize.
        mController.configurationChange();
        assertTrue(Engine.calls("onResize").isEmpty());

        RuntimeEnvironment.setQualifiers("+port");
        mController.configurationChange();
        assertEquals(Collections.singletonList("onResize"), Engine.calls("onResize"));
        assertArrayEquals(new int[] { iWidth, iHeight }, new int[] { mCommon.getClientWidth(), mCommon.getClientHeight() });
    }
}
