/*
 * Shows a live camera preview on this view's surface and turns one captured picture into a bitmap
 * shrunk to a requested size. setCamera must run first: it stores the target size and opens the
 * camera, and the surface callbacks then attach the preview to this view's holder and start it.
 * When a picture arrives, mPicture decodes it, stops the preview and clears mbVisible. mPicture
 * and clearCamera act on the shared RFCommon.mCamera instance, not on this, and setRotation turns
 * the preview to match the display.
 */
package com.FenviRen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RFCamera extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Opened by setCamera and released by clearCamera; null before opening and after release, and
     * the surface callbacks expect it to be open.
     */
    Camera mCamera;
    /**
     * Decoded picture written by mPicture on the RFCommon.mCamera instance and cleared by
     * clearCamera.
     */
    Bitmap mBitmap;
    private SurfaceHolder mHolder;
    /**
     * Target size from setCamera; mPicture divides the picture size by these two values to get the
     * shrink factor.
     */
    private float miWidth;
    private float miHeight;
    /**
     * Mounting angle of camera 0 in degrees, read once in the constructor and used as the base
     * angle in setRotation.
     */
    private int miOffset;
    int miOrientation;
    boolean mbVisible;

    /**
     * Decodes the picture twice: once for its bounds only, then for real with a sample size taken
     * from those bounds.
     */
    public Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] bmpData, Camera camera) {
            try {
                // resample image
                BitmapFactory.Options oOptions = new BitmapFactory.Options();

                oOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length, oOptions); //  this will not bitmap!

                // The larger ratio wins, so the decoded picture is no bigger than the target in
                // either direction: 4080x3060 against 1000x900 gives max(4.08, 3.4) = 4.08.
                float iScale = Math.max(oOptions.outWidth / miWidth, oOptions.outHeight / miHeight);

                // bitmap
                oOptions.inJustDecodeBounds = false;
                oOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Rounding up turns 4.08 into 5. BitmapFactory rounds other values down to a power
                // of two, and values below 1 decode at full size.
                oOptions.inSampleSize = (int)Math.ceil(iScale);

                // Stopping the preview keeps the view on its last frame, and clearing mbVisible
                // marks that the capture has finished.
                RFCommon.mCamera.mBitmap = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length, oOptions);
                RFCommon.mCamera.mCamera.stopPreview();
                RFCommon.mCamera.mbVisible = false;
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    };

    public RFCamera(Context context) {
        super(context);

        try {
            Camera.CameraInfo oInfo = new Camera.CameraInfo();

            // Camera 0's orientation is how far its image must turn clockwise to look upright in
            // the display's natural orientation.
            Camera.getCameraInfo(0, oInfo);

            miOffset = oInfo.orientation;

            mHolder = getHolder();
            mHolder.addCallback(this);
            // Push buffers are the surface type that older Android versions need for a camera
            // preview.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mbVisible = false;
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    public void setCamera(float iWidth, float iHeight) {
        try {
            // save param
            miWidth = iWidth;
            miHeight = iHeight;

            // create camera obj
            mCamera = Camera.open();

            // Continuous-video focus is set before any preview starts; if the camera cannot open,
            // the exception is printed and mCamera stays null.
            Camera.Parameters oParams = mCamera.getParameters();

            oParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            mCamera.setParameters(oParams);
        } catch(Exception ex) { ex.printStackTrace(); }

        // Runs outside the try, so mbVisible is true even when the camera failed to open.
        mbVisible = true;
    }

    /**
     * If the shared camera is already null, stopPreview throws, the exception is printed and
     * nothing is released, but mBitmap is still cleared.
     */
    public void clearCamera() {
        try {
            mBitmap = null;
            RFCommon.mCamera.mCamera.stopPreview();
            RFCommon.mCamera.mCamera.release();
            RFCommon.mCamera.mCamera = null;
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    public void  setRotation(int iRotation) {
        try {
            if(mCamera != null) {
                // iRotation is a 0–3 quarter-turn count such as Display.getRotation(): offset 90
                // with rotation 1 gives 0, and offset 90 with rotation 3 gives -180, which becomes
                // 180.
                miOrientation = miOffset - iRotation*90;
                if(miOrientation < 0) miOrientation += 360;
                mCamera.setDisplayOrientation(miOrientation);
            }
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    //~/////////////////////////////////////////////////
    //
    // surface interface
    //
    //~/////////////////////////////////////////////////
    @Override
    protected void onLayout(boolean iChanged, int iLeft, int iTop, int iRight, int iBottom) { }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try
        {
            // Needs setCamera to have opened the camera first; otherwise the exception is printed
            // and no preview starts.
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        try
        {
            if(mCamera != null) mCamera.stopPreview();
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int iFormat, int iWidth, int iHeight) {
        // With no surface there is nothing to draw on, so the preview is left as it is.
        try { if(mHolder.getSurface() == null) return; } catch(Exception ex) { ex.printStackTrace(); return; }

        // In its own try so that a failed stop, such as when no preview is running, does not block
        // the restart below.
        try { mCamera.stopPreview(); } catch (Exception ex) { ex.printStackTrace(); }

        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception ex) { ex.printStackTrace(); }

    }
}
