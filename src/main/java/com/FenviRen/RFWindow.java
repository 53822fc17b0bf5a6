/*
 * A view group that draws itself from an offscreen ARGB bitmap sized to its own layout, with
 * mCanvas kept bound to that bitmap. Key presses are turned into codes by
 * RFCommon.mEditBox.convertKey and sent to RFJNI along with this window's miIndex. Touches go to
 * RFJNI.onTouch, but only when the global RFCommon.miMessages count and RFCommon.mbOverride allow
 * it.
 */
package com.FenviRen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class RFWindow extends ViewGroup {
    public RFWindow mParent;
    /**
     * When true, onDraw paints solid black instead of the bitmap.
     */
    public boolean mbOverride;
    /**
     * Identifies this window in RFJNI calls; the root window uses -1.
     */
    public int miIndex;
    public Bitmap mBitmap;
    public Canvas mCanvas;

    public RFWindow(Context context, int iIndex) {
        super(context);

        try {
            miIndex = iIndex;
            mbOverride = false;
            // ViewGroup skips onDraw by default, so this setting is needed for the bitmap to
            // appear.
            setWillNotDraw(false);
            mCanvas = new Canvas();
            setFocusableInTouchMode(true);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    //~/////////////////////////////////////////////////
    //
    // message handler
    //
    //~/////////////////////////////////////////////////
    @Override
    public void onDraw(Canvas oCanvas) {
        try {
            if (mbOverride) {
                oCanvas.drawRGB(0, 0, 0);
            } else if (oCanvas != null) {
                if (mBitmap != null) oCanvas.drawBitmap(mBitmap, 0, 0, RFCommon.mPaint);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public boolean onKeyDown(int iKey, KeyEvent oEvent) {
        try {
            // Depends on RFCommon.mEditBox existing; if it does not, the exception is printed and
            // the key goes to super.
            int iCode = RFCommon.mEditBox.convertKey(iKey);

            if (iCode > 0) {
                RFJNI.onKeyDown(miIndex, iCode);
                if (iKey != KeyEvent.KEYCODE_DEL) return  true;
            }
        } catch(Exception e) { e.printStackTrace(); }

        return super.onKeyDown(iKey, oEvent);
    }

    @Override
    public boolean onKeyUp(int iKey, KeyEvent oEvent) {
        try {
            int iCode = RFCommon.mEditBox.convertKey(iKey);

            if (iCode > 0) {
                RFJNI.onKeyUp(miIndex, iCode);
                if (iKey != KeyEvent.KEYCODE_DEL) return true;
            }
        } catch(Exception e) { e.printStackTrace(); }

        return super.onKeyUp(iKey, oEvent);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean iChanged, int iLeft, int iTop, int iRight, int iBottom) {
        // Zero-sized layouts keep the old bitmap, and a new bitmap is made only when the size
        // changes, losing its old pixels: 1080x1920 at 4 bytes per pixel is 8,294,400 bytes.
        int iHeight = iBottom - iTop;
        int iWidth = iRight - iLeft;

        if(iHeight > 0 && iWidth > 0) {
            try {
                if(mBitmap == null || mBitmap.getHeight() != iHeight || mBitmap.getWidth() != iWidth) {
                    mBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
                    mCanvas.setBitmap(mBitmap);
                }

            } catch(Exception ex) {ex.printStackTrace();}
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // While native messages are queued, new touches are swallowed, but a gesture already
            // in progress keeps flowing so native code still sees its end.
            if(RFCommon.miMessages > 0 && !RFCommon.mbOverride) return true;

            float iX = event.getX();
            float iY = event.getY();

            // getAction keeps the pointer-index bits, so secondary-pointer downs and ups never
            // equal ACTION_UP and leave the gesture marked as in progress.
            int iType = event.getAction();

            // Any action other than UP or CANCEL marks a gesture in progress.
            if (iType != MotionEvent.ACTION_UP && iType != MotionEvent.ACTION_CANCEL) RFCommon.mbOverride = true;
            else RFCommon.mbOverride = false;

            return RFJNI.onTouch(miIndex, iX, iY, iType);
        } catch(Exception e) { e.printStackTrace(); }

        // Returning true after an error keeps the rest of the gesture with this view.
        return true;
    }
}
