/*
 * Hosts the app's single screen: it puts a root RFWindow in place and registers itself with the
 * application object RFCommon. It forwards system events to the native side through RFJNI, namely
 * soft-keyboard height, scan results and orientation changes. The static mHandler and mMessageLoop
 * let other code post one native message-loop pass at a time, and each pass lowers the
 * RFCommon.miMessages count that RFWindow checks before handling touches. RFJNI.Init runs last so
 * the handler, runnable and views are ready before native code starts; onDestroy ends the whole
 * process.
 */
package com.FenviRen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

public class RFClient extends Activity {
    /**
     * Request code whose result onActivityResult reads from the "SCAN_RESULT" extra.
     */
    public static final int REQUEST_SCAN = 0;
    /**
     * Orientation at startup; onConfigurationChanged compares each new orientation against it.
     */
    private static int mLayout;

    private static boolean mbRotate;
    public static RFWindow mViews;

    public static Handler mHandler;
    public static Runnable mMessageLoop;
    protected boolean mbInitialized = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create window view (root)
        try {
            // Index -1 marks the root window in the indices sent to RFJNI.
            mViews = new RFWindow(this, -1);
            setContentView(mViews);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // set activity in common
        try {
            // Works only when the application class is RFCommon; otherwise the cast fails, the
            // exception is printed and the activity is never registered.
            RFCommon oComm = (RFCommon) getApplicationContext();

            oComm.setActivity(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // get orientation
        try {
            mLayout = getResources().getConfiguration().orientation;
            mbRotate = false;
        } catch(Exception ex) { ex.printStackTrace(); }

        // timer
        try { mHandler = new Handler(); } catch (Exception ex) { ex.printStackTrace(); }

        // message loop
        try {
            // The runnable does not post itself again, so each post runs exactly one native pass,
            // and the count never drops below zero.
            mMessageLoop = new Runnable() {
                @Override
                public void run() {
                    RFJNI.MessageLoop();

                    if (RFCommon.miMessages > 0) RFCommon.miMessages--;
                }
            };
        } catch (Exception ex) { ex.printStackTrace(); }

        // callback for softkeyboard
        try {
            ViewTreeObserver vt = mViews.getViewTreeObserver();

            vt.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    Rect rc = new Rect();

                    mViews.getWindowVisibleDisplayFrame(rc);
                    // Sends root height minus visible height: root 1920 with a visible frame from
                    // 63 to 1100 sends 883, and with no keyboard (63 to 1920) it still sends 63.
                    RFJNI.onKeyboard(mViews.getRootView().getHeight() - (rc.bottom - rc.top));
                }
            });
        } catch (Exception ex) { ex.printStackTrace(); }

        // init system
        try {
            RFJNI.Init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //~/////////////////////////////////////////////////
    //
    // message handler
    //
    //~/////////////////////////////////////////////////
    public void onActivityResult(int iRequestCode, int iResultCode, Intent oData) {
        try {
            switch (iRequestCode) {
                case REQUEST_SCAN:
                    // Cancelled or failed scans are dropped without calling native code.
                    if (iResultCode == Activity.RESULT_OK) RFJNI.onScan(oData.getStringExtra("SCAN_RESULT"));
                    break;
                default:
                    super.onActivityResult(iRequestCode, iResultCode, oData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration oConfig) {
        super.onConfigurationChanged(oConfig);

        try {
            // mbRotate toggles. The first change away from the startup orientation sets it, and
            // the change back to the startup orientation clears it. Both paths refresh the metrics
            // before onResize.
            if (oConfig.orientation != mLayout && !mbRotate) {
                // getMetrics fills the shared RFCommon.mMetrics, which onResize and the camera
                // layout below both read.
                Display oDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                oDisplay.getMetrics(RFCommon.mMetrics);
                mbRotate = true;
                RFJNI.onResize();
            } else if (oConfig.orientation == mLayout && mbRotate) {
                Display oDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                oDisplay.getMetrics(RFCommon.mMetrics);
                mbRotate = false;
                RFJNI.onResize();
            }

            // The camera is turned and stretched to the current metrics, which were refreshed only
            // if one of the branches above ran.
            if (RFCommon.mCamera.getVisibility() == View.VISIBLE) {
                Display oDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                RFCommon.mCamera.setRotation(oDisplay.getRotation());
                RFCommon.mCamera.layout(0, 0, RFCommon.mMetrics.widthPixels, RFCommon.mMetrics.heightPixels);
            }
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Ending the process also resets every static field and the native state, so the next
            // launch starts from onCreate with nothing left over.
            System.exit(0);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }
}
