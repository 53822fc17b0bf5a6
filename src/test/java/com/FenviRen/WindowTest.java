/*
 * Robolectric tests of RFCommon's window and drawing calls: creating, nesting, moving and
 * destroying windows, drawing into a window's bitmap (text, lines, gradients, images), regions,
 * PNG round trips, assets, timers and posted messages. setUp starts the activity and clears the
 * log. The helpers read a window's whole bitmap, find the painted rows or columns, and list a
 * view's bounds.
 */
package com.FenviRen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    private RFCommon mCommon;

    @Before
    public void setUp() {
        Engine.start();
        mCommon = Engine.common();
        Engine.calls(".*");
    }

    private int[] pixels(RFWindow oWindow) {
        // Covers the whole window; an empty window gives null.
        return mCommon.getWindowPixels(oWindow, 0, 0, oWindow.getWidth(), oWindow.getHeight());
    }

    /** The columns (bRows false) or rows that hold a painted pixel: {first, last}, or null. */
    private static int[] painted(int[] zPixels, int iWidth, boolean bRows) {
        // These start values make an array with no painted pixel end with iLast below 0, which
        // returns null.
        int iFirst = Integer.MAX_VALUE, iLast = -1;
        for (int i = 0; i < zPixels.length; i++) {
            if (zPixels[i] == 0) continue;
            // The array is row-major, so the row is i / iWidth and the column is i % iWidth.
            int iAt = bRows ? i / iWidth : i % iWidth;
            iFirst = Math.min(iFirst, iAt);
            iLast = Math.max(iLast, iAt);
        }
        return iLast < 0 ? null : new int[] { iFirst, iLast };
    }

    private static int[] bounds(View oView) {
        return new int[] { oView.getLeft(), oView.getTop(), oView.getRight(), oView.getBottom() };
    }

    @Test
    public void windowsAreCreatedNestedMovedAndDestroyed() {
        // A null parent attaches the window to RFClient.mViews.
        RFWindow oParent = mCommon.createWindow(null, 10, 20, 100, 50);
        RFWindow oChild = mCommon.createWindow(oParent, 1, 2, 30, 40);
        RFWindow oSibling = mCommon.createWindow(oParent, 0, 0, 5, 5);
        int iIndex = mCommon.getIndex(oChild);

        // Indices follow creation order, so the parent's index is one below its first child's.
        assertEquals(iIndex - 1, mCommon.getIndex(oParent));
        assertSame(RFClient.mViews, oParent.getParent());
        assertSame(oParent, oChild.getParent());
        // The last two arguments are width and height, so 1, 2, 30, 40 gives bounds 1, 2, 31, 42.
        assertArrayEquals(new int[] { 1, 2, 31, 42 }, bounds(oChild));
        // New windows start invisible.
        assertEquals(View.INVISIBLE, mCommon.isWindowVisible(oChild));
        mCommon.showWindow(oChild, View.VISIBLE);
        assertEquals(View.VISIBLE, mCommon.isWindowVisible(oChild));

        // Bringing a window to the top moves it to the end of its parent's children, so it is
        // drawn last.
        mCommon.bringWindowToTop(oChild, oParent);
        assertSame(oChild, oParent.getChildAt(1));
        assertSame(oSibling, oParent.getChildAt(0));

        // A null new parent moves the window under RFClient.mViews.
        mCommon.setParent(oChild, oParent, null);
        assertSame(RFClient.mViews, oChild.getParent());
        mCommon.updateIndex(oChild);
        // After updateIndex, destroying the window returns iIndex - 1 and detaches it from its
        // parent.
        assertEquals(iIndex - 1, mCommon.destroyWindow(oChild, null));
        assertNull(oChild.getParent());
    }

    @Test
    public void setWindowPosMovesSizesOrBoth() {
        RFWindow oWindow = mCommon.createWindow(null, 10, 20, 100, 50);

        // Mode 0 moves and resizes: 5, 6 with size 7×8 gives 5, 6, 12, 14.
        mCommon.setWindowPos(oWindow, 5, 6, 7, 8, 0);
        assertArrayEquals(new int[] { 5, 6, 12, 14 }, bounds(oWindow));
        // Mode 1 only moves and keeps the 7×8 size, ignoring 99, 99.
        mCommon.setWindowPos(oWindow, 1, 2, 99, 99, 1);
        assertArrayEquals(new int[] { 1, 2, 8, 10 }, bounds(oWindow));
        // Mode 2 only resizes and keeps position 1, 2.
        mCommon.setWindowPos(oWindow, 99, 99, 30, 40, 2);
        assertArrayEquals(new int[] { 1, 2, 31, 42 }, bounds(oWindow));
    }

    @Test
    public void drawingLandsInTheWindowAndIsPainted() {
        RFWindow oEmpty = mCommon.createWindow(null, 0, 0, 0, 0);
        // A window of size zero has no bitmap to read.
        assertNull(pixels(oEmpty));

        RFWindow oWindow = mCommon.createWindow(null, 0, 0, 100, 40);
        Bitmap oBitmap = oWindow.mBitmap;
        mCommon.setWindowPos(oWindow, 5, 5, 0, 0, 1);
        // A move keeps the same bitmap object; only a size change replaces it, as the width of 50
        // shows.
        assertSame(oBitmap, oWindow.mBitmap);
        mCommon.setWindowPos(oWindow, 0, 0, 50, 20, 2);
        assertEquals(50, oWindow.mBitmap.getWidth());
        mCommon.setWindowPos(oWindow, 0, 0, 100, 40, 0);

        Canvas oCanvas = mCommon.getCanvas(oWindow);
        mCommon.drawText(oCanvas, "Hello", 0, 0, 100, 40, null, 0, 0, Color.RED, 20, 0, 0, false, true, false, false);
        mCommon.drawLine(oCanvas, 0, 39, 99, 39, Color.BLUE, 1, false, null);
        // A 4-pixel line centred on y 10 covers rows 8 to 11, which is checked below.
        mCommon.drawLine(oCanvas, 0, 10, 99, 10, Color.BLUE, 4, false, null);
        mCommon.render(oWindow);
        int[] zPixels = pixels(oWindow);
        assertTrue(Arrays.stream(zPixels).anyMatch(iPixel -> iPixel == Color.RED));
        // Pixels are indexed y × width + x, so 39 × 100 + 50 is x 50 on the bottom row.
        assertEquals(255, Color.blue(zPixels[39 * 100 + 50]));
        assertEquals(255, Color.blue(zPixels[8 * 100 + 50]) & Color.blue(zPixels[11 * 100 + 50]));

        Bitmap oScreen = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        oWindow.draw(new Canvas(oScreen));
        int[] zScreen = new int[100 * 40];
        oScreen.getPixels(zScreen, 0, 100, 0, 0, 100, 40);
        // Drawing the window onto a canvas reproduces its bitmap pixel for pixel.
        assertArrayEquals(zPixels, zScreen);
        oWindow.mbOverride = true;
        oWindow.draw(new Canvas(oScreen));
        // With mbOverride set, the window draws differently: the blue line's spot comes out black.
        assertEquals(Color.BLACK, oScreen.getPixel(50, 39));

        int[] zMetrics = mCommon.getTextMetrics(20, 0, "Hello");
        assertTrue(zMetrics[0] > 0 && zMetrics[1] > 0);

        Bitmap oOff = mCommon.createBitmap(4, 3);
        mCommon.createCanvas(oOff).drawColor(Color.GREEN);
        // Index 11 is the last pixel of the 4×3 bitmap.
        assertEquals(Color.GREEN, mCommon.getPixels(oOff, 4, 3)[11]);
        // The size passed to getPixels must match the bitmap, so 3×4 gives null.
        assertNull(mCommon.getPixels(oOff, 3, 4));
    }

    @Test
    public void drawTextAlignsMeasuresWrapsAndMirrors() {
        RFWindow oWindow = mCommon.createWindow(null, 0, 0, 200, 100);
        Canvas oCanvas = mCommon.getCanvas(oWindow);

        // With the second-to-last flag set, drawText only measures. It stores the text width for
        // getBitmapWidth and paints nothing.
        mCommon.drawText(oCanvas, "Wide text here", 0, 0, 200, 100, null, 0, 0, Color.BLACK, 20, 0, 0, false, true, true, false);
        int iWidth = mCommon.getBitmapWidth();
        assertEquals(mCommon.getTextMetrics(20, 0, "Wide text here")[0], iWidth);
        assertNull(painted(pixels(oWindow), 200, false));

        for (int iAlign = 0; iAlign < 3; iAlign++) {
            oCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // The same value picks both alignments: 0 left and top, 1 centre, 2 right and bottom.
            mCommon.drawText(oCanvas, "Wide text here", 0, 0, 200, 100, null, iAlign, iAlign, Color.BLACK, 20, 0, 0, false, true, false, false);
            int[] zColumns = painted(pixels(oWindow), 200, false);
            int[] zRows = painted(pixels(oWindow), 200, true);
            // The expected left edge for each alignment, with 3 pixels of slack for glyph
            // bearings.
            int iLeft = new int[] { 0, (200 - iWidth) / 2, 200 - iWidth }[iAlign];
            assertTrue(Math.abs(zColumns[0] - iLeft) <= 3 && Math.abs(zColumns[1] - (iLeft + iWidth)) <= 3);
            int iMiddle = (zRows[0] + zRows[1]) / 2;
            assertTrue(new boolean[] { iMiddle < 30, iMiddle > 35 && iMiddle < 65, iMiddle > 70 }[iAlign]);
        }

        // With the earlier flag cleared, text wraps to the 60-pixel width, so the measured height
        // exceeds two lines.
        mCommon.drawText(oCanvas, "one two three four five six", 0, 0, 60, 100, null, 0, 0, Color.BLACK, 20, 0, 0, false, false, true, false);
        assertTrue(mCommon.getBitmapWidth() <= 60);
        assertTrue(mCommon.getBitmapHeight() > 2 * mCommon.getTextMetrics(20, 0, "one")[1]);

        oCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // The last flag mirrors the box across the 200-wide window, so a 50-wide box at x 0 lands
        // at 150..200.
        mCommon.drawText(oCanvas, "Hi", 0, 0, 50, 100, null, 0, 0, Color.BLACK, 20, 0, 0, false, true, false, true);
        assertTrue(painted(pixels(oWindow), 200, false)[0] >= 150);
    }

    @Test
    public void drawGradientFollowsItsAngle() {
        RFWindow oWindow = mCommon.createWindow(null, 0, 0, 100, 100);
        Canvas oCanvas = mCommon.getCanvas(oWindow);
        int[] zAngles = { 0, 45, 90, 135 };
        // per angle, the corner {x, y} of the first color, then that of the second
        int[][] zEnds = { { 0, 0, 99, 0 }, { 0, 0, 99, 99 }, { 0, 0, 0, 99 }, { 0, 99, 99, 0 } };

        for (int i = 0; i < zAngles.length; i++) {
            // Each angle puts red at the first corner and blue at the second, as listed in zEnds.
            mCommon.drawGradient(oCanvas, 0, 0, 100, 100, Color.RED, Color.BLUE, zAngles[i], false, null);
            assertTrue(Color.red(oWindow.mBitmap.getPixel(zEnds[i][0], zEnds[i][1])) > 200);
            assertTrue(Color.blue(oWindow.mBitmap.getPixel(zEnds[i][2], zEnds[i][3])) > 200);
        }

        oCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // An angle of 30 is not one of the four handled, and nothing is painted.
        mCommon.drawGradient(oCanvas, 0, 0, 100, 100, Color.RED, Color.BLUE, 30, false, null);
        assertNull(painted(pixels(oWindow), 100, false));

        // mirrored, the box moves to the right and keeps its colours in order
        mCommon.drawGradient(oCanvas, 0, 0, 40, 40, Color.RED, Color.BLUE, 0, true, null);
        assertTrue(Color.red(oWindow.mBitmap.getPixel(60, 20)) > 200);
        assertTrue(Color.blue(oWindow.mBitmap.getPixel(99, 20)) > 200);
    }

    @Test
    public void drawImageScalesTheSourceRectangleAndMirrors() {
        RFWindow oWindow = mCommon.createWindow(null, 0, 0, 40, 10);
        Canvas oCanvas = mCommon.getCanvas(oWindow);
        int[] zImage = { Color.RED, Color.BLUE };

        // A 2×1 image, source rectangle 1, 0, 2, 1 (only the blue pixel), stretched over 0, 0, 10,
        // 10.
        mCommon.drawImage(oCanvas, zImage, 2, 1, 1, 0, 2, 1, 0, 0, 10, 10, false, null);
        assertEquals(Color.BLUE, oWindow.mBitmap.getPixel(5, 5));
        // Nothing is drawn outside the 10×10 destination.
        assertEquals(0, oWindow.mBitmap.getPixel(15, 5));

        mCommon.drawImage(oCanvas, zImage, 2, 1, 1, 0, 2, 1, 0, 0, 10, 10, true, null);
        // Mirrored, the destination moves to 30..40 and shows red rather than blue.
        assertEquals(Color.RED, oWindow.mBitmap.getPixel(35, 5));
    }

    @Test
    public void regionsCombineCopyAndTranslate() {
        Region oFirst = mCommon.createRegion(0, 0, 10, 10);
        Region oSecond = mCommon.createRegion(5, 5, 20, 20);

        // Operation codes: 1 intersection, 2 union, 3 exclusive-or, 4 difference; any other code
        // gives null.
        assertArrayEquals(new int[] { 5, 5, 10, 10 }, mCommon.getRect(mCommon.combineRegion(oFirst, oSecond, 1)));
        assertArrayEquals(new int[] { 0, 0, 20, 20 }, mCommon.getRect(mCommon.combineRegion(oFirst, oSecond, 2)));
        Region oXor = mCommon.combineRegion(oFirst, oSecond, 3);
        assertTrue(oXor.contains(2, 2) && oXor.contains(15, 15) && !oXor.contains(7, 7));
        Region oDiff = mCommon.combineRegion(oFirst, oSecond, 4);
        assertTrue(oDiff.contains(2, 2) && !oDiff.contains(7, 7) && !oDiff.contains(15, 15));
        assertNull(mCommon.combineRegion(oFirst, oSecond, 5));

        // The copy is independent, so translating it leaves oFirst at 0, 0, 10, 10.
        Region oCopy = mCommon.copyRegion(oFirst);
        mCommon.translateRegion(oCopy, 3, 4);
        assertArrayEquals(new int[] { 3, 4, 13, 14 }, mCommon.getRect(oCopy));
        assertArrayEquals(new int[] { 0, 0, 10, 10 }, mCommon.getRect(oFirst));

        // The in-place form ignores an unknown code such as 9 and changes the region only for a
        // known one.
        mCommon.combineRegion(oFirst, 5, 5, 20, 20, 9);
        assertArrayEquals(new int[] { 0, 0, 10, 10 }, mCommon.getRect(oFirst));
        mCommon.combineRegion(oFirst, 5, 5, 20, 20, 1);
        assertArrayEquals(new int[] { 5, 5, 10, 10 }, mCommon.getRect(oFirst));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void imagesRoundTripAndAssetsLoad() {
        int[] zImage = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW };
        byte[] zPng = mCommon.getBMPData(zImage, 3, 2);

        // The second byte of a PNG signature is 'P', so getBMPData produces PNG data.
        assertEquals('P', zPng[1]);
        assertArrayEquals(zImage, mCommon.extractBMP(zPng, false));
        // extractBMP records the decoded size for getBitmapWidth and getBitmapHeight.
        assertEquals(3, mCommon.getBitmapWidth());
        assertEquals(2, mCommon.getBitmapHeight());
        assertEquals(2.0f, mCommon.getScale(), 0);
        // Scaling by the xhdpi factor of 2 turns 3×2 into 6×4, which is 24 pixels.
        assertEquals(6 * 4, mCommon.extractBMP(zPng, true).length);
        assertEquals(6, mCommon.getBitmapWidth());
        // Data that cannot be decoded as an image gives null.
        assertNull(mCommon.extractBMP("not an image".getBytes(), false));

        assertEquals("asset", new String(mCommon.getAsset("test.txt")));
        // A missing asset gives null rather than an exception.
        assertNull(mCommon.getAsset("missing.txt"));
    }

    @Test
    public void timersFireUntilKilled() {
        RFWindow oWindow = mCommon.createWindow(null, 0, 0, 10, 10);
        int iIndex = oWindow.miIndex;
        String sFirst = "onTimer " + iIndex + " 1", sSecond = "onTimer " + iIndex + " 2";

        mCommon.setTimer(oWindow, 1, 100);
        // A 100 ms timer fires at 100 and 200 within 250 ms, so twice.
        Engine.idle(250);
        assertEquals(Arrays.asList(sFirst, sFirst), Engine.calls("onTimer"));

        // Setting an existing timer id replaces its interval. Within 150 ms only timer 2 fires,
        // since timer 1 now waits 1000 ms.
        mCommon.setTimer(oWindow, 1, 1000);
        mCommon.setTimer(oWindow, 2, 100);
        Engine.idle(150);
        assertEquals(Collections.singletonList(sSecond), Engine.calls("onTimer"));

        mCommon.killTimer(oWindow, 2);
        Engine.idle(1000);
        // Only timer 1 is left, and it fires once in the next 1000 ms.
        assertEquals(Collections.singletonList(sFirst), Engine.calls("onTimer"));

        mCommon.setTimer(oWindow, 2, 100);
        // An id of -1 kills every timer of the window.
        mCommon.killTimer(oWindow, -1);
        Engine.idle(2000);
        assertTrue(Engine.calls("onTimer").isEmpty());

        // a one-shot timer: the engine kills it from its own onTimer
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String sLine) {
                if (sLine.endsWith("onTimer " + iIndex + " 4")) mCommon.killTimer(oWindow, 4);
            }
        };
        mCommon.setTimer(oWindow, 4, 100);
        Engine.idle(500);
        // Setting the stream back to null stops the hook and log echoing for later tests.
        ShadowLog.stream = null;
        assertEquals(Collections.singletonList("onTimer " + iIndex + " 4"), Engine.calls("onTimer"));

        // the next window's timer follows its index down
        RFWindow oNext = mCommon.createWindow(null, 0, 0, 10, 10);
        mCommon.setTimer(oNext, 5, 100);
        mCommon.setTimer(oWindow, 3, 100);
        mCommon.destroyWindow(oWindow, null);
        // After the earlier window is destroyed, updateIndex lowers the next window's index to
        // iIndex. Its timer then fires under that new index, and the destroyed window's timer 3
        // never fires.
        mCommon.updateIndex(oNext);
        Engine.idle(150);
        assertEquals(Collections.singletonList("onTimer " + iIndex + " 5"), Engine.calls("onTimer"));
        mCommon.killTimer(oNext, 5);
        Engine.idle(500);
        assertTrue(Engine.calls("onTimer").isEmpty());
    }

    @Test
    public void postedMessagesRunTheLoopOnceEach() {
        // Each post raises miMessages by one.
        mCommon.onPostMessage();
        mCommon.onPostMessage();
        assertEquals(2, RFCommon.miMessages);
        Engine.idle(0);
        // The looper runs the message loop once per post and counts miMessages back to 0.
        assertEquals(Arrays.asList("MessageLoop", "MessageLoop"), Engine.calls("MessageLoop"));
        assertEquals(0, RFCommon.miMessages);
        // Running the loop with nothing pending leaves the count at 0.
        RFClient.mMessageLoop.run();
        assertEquals(0, RFCommon.miMessages);

        boolean[] zRan = { false };
        RFClient.mHandler.post(() -> zRan[0] = true);
        // doEvents runs work already queued on RFClient's handler before returning, and leaves
        // mbOverride false.
        mCommon.doEvents();
        assertTrue(zRan[0]);
        assertFalse(RFCommon.mbOverride);
    }
}
