/*
 * Gives the app a static toolkit of windows, timers, regions, drawing, text input, sensors,
 * Bluetooth, camera, crypto, locale and HTTP helpers. It is an Application subclass that keeps its
 * state in static fields. onCreate builds the shared objects: paints, scratch bitmap, tone
 * generator, location listeners, receivers and reflective queue handles. setActivity then binds
 * the RFClient activity and creates the camera and the hidden edit box, so the window, timer and
 * edit methods need it to run first. Windows are RFWindow views placed under the activity's mViews
 * container or under a parent window. Timers are mTimer runnables posted on the activity's handler
 * that call RFJNI.onTimer, and edit-box changes go to RFJNI as key and character events. Most
 * methods catch every exception, print it and return a default such as null, -1, 0 or an empty
 * string.
 */
package com.FenviRen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.FenviRen.Batch.v510.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public class RFCommon extends Application
{
    /**
     * True only while external storage is mounted; updateExternalStorageState keeps it current,
     * and getExtDir uses it to choose between the external and internal directory.
     */
    private static boolean               mbExtStoAva = false;
    private static boolean               mbCamera    = false;
    /**
     * While true, the edit box's text watcher forwards nothing to RFJNI, so text set by code is
     * not echoed back as typed keys.
     */
    private static boolean               mbIgnore    = false;
    /**
     * Updated only when the battery status is known; an unknown status leaves the previous value
     * in place.
     */
    private static boolean               mbBatteryCharging;
    /**
     * Screen density in dots per inch, set by setActivity and divided by DENSITY_DEFAULT in
     * getScale.
     */
    private static float                 miDPI;
    /**
     * Index handed to the next window from createWindow; only createWindow changes it, adding one
     * each time.
     */
    private static int                   miIndex     = 0;
    /**
     * Battery charge as 0 to 100, or -1 when the status is unknown.
     */
    private static int                   miBatteryPct;
    /**
     * Signal strength as a percentage in steps of 25, computed from a level of 0 to 4.
     */
    private static int                   miSignalPct;
    /**
     * Last measured width, shared by drawText and extractBMP; getBitmapWidth returns whichever of
     * them ran last.
     */
    private static int                   miWidth;
    /**
     * Last measured height, written by the same two methods as miWidth and read by
     * getBitmapHeight.
     */
    private static int                   miHeight;
    /**
     * Socket made by setBTDevice; it is connected lazily by the first sendBTDevice call.
     */
    private static BluetoothSocket       mSocket     = null;
    static DisplayMetrics                mMetrics;
    private static InputMethodManager    mInput;
    private static ToneGenerator         mBeep;
    /**
     * Activity bound by setActivity; its mViews container, mHandler and message loop are used
     * throughout.
     */
    static RFClient                      mActivity;
    private static BluetoothAdapter      mAdapter;
    static Paint                         mPaint;
    private static TextPaint             mTextPaint;
    private static BitmapFactory.Options mOptions;
    static RFCamera                      mCamera;
    /**
     * Hidden text box that collects soft-keyboard input; its mFocus window supplies the index
     * passed with each forwarded key.
     */
    static RFEdit                        mEditBox;
    /**
     * Active repeating timers, each keyed by a window index and an event number; getTimer searches
     * it in insertion order.
     */
    private static List<mTimer>          mTimers;
    /**
     * Connection opened by httpSendRequest and consumed, then cleared, by httpReadRequest.
     */
    private static HttpsURLConnection    moConn     = null;
    private static LocationManager       mLocManager;
    private static ConnectivityManager   mConManager;
    /**
     * Stream of mSocket; null means the socket has not been connected yet.
     */
    private static OutputStream          mOut       = null;
    /**
     * Latest known position; the listeners update it, getGPSInfo fills it from last-known fixes,
     * and disabling GPS clears it.
     */
    private static Location              mLocation  = null;
    private static LocationListener      mGPS       = null;
    private static LocationListener      mNetwork   = null;
    private static File                  mIntDir;
    private static File                  mExtDir;
    /**
     * Scratch bitmap for drawImage; it starts as a square of the longer screen side and only ever
     * grows.
     */
    private static Bitmap                moBitmap;
    /**
     * moSrc and moDst are reused by every draw method, so each call overwrites them before
     * drawing.
     */
    private static Rect                  moSrc;
    private static Rect                  moDst;
    private static Paint                 moColorPaint;
    private static Paint                 moShaderPaint;
    private static StaticLayout          moLayout;
    /**
     * Queue, hidden next() method and hidden Message.target field, resolved once in onCreate so
     * doEvents can pump messages by hand.
     */
    private static MessageQueue          mQueue;
    private static Method                mNext;
    private static Field                 mTarget;
    private BroadcastReceiver            mExtStoRec;
    private BroadcastReceiver            mBatteryRec;
    private PhoneStateListener           mSigStrengthListener;
    
    /**
     * Set true while doEvents dispatches a message and reset to false by doEvents, render and
     * renderClipped.
     */
    static boolean                       mbOverride = false;
    /**
     * Incremented by onPostMessage each time the activity's message loop is posted.
     */
    static int                           miMessages = 0;
    /**
     * Runnable that blinks the cursor; non-null means blinking is active, and hideCursor clears
     * it.
     */
    private static Runnable              mSelTimer;
    /**
     * Single caret window shared by all windows, created lazily by createCursor with index -1 and
     * reparented as focus moves.
     */
    private static RFWindow              mCursor;
    
    /**
     * Each step has its own try block, so one failure, such as a missing service, leaves the other
     * steps set up and only that step's fields null.
     */
    public void onCreate()
    {
        try
        {
            // Metrics are read first because the scratch bitmap below and getClientWidth and
            // getClientHeight depend on them.
            mMetrics = new DisplayMetrics();
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mMetrics);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            // The internal directory is stored before storage watching starts because getExtDir
            // falls back to it whenever external storage is not mounted.
            mIntDir = getFilesDir();
            startWatchingExternalStorage();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            startWatchingBattery();
            startWatchingSignalStrength();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            mInput = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            mPaint = new Paint();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTypeface(Typeface.DEFAULT);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            mOptions = new BitmapFactory.Options();
            mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            // One tone generator on the notification stream at volume 75, reused by messageBeep.
            mBeep = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            // Hidden MessageQueue.next() and Message.target, used by doEvents()
            mQueue = Looper.myQueue();
            // Looper.myQueue is the queue of the thread running onCreate, the main thread for an
            // Application; setAccessible lets doEvents call the hidden method and read the hidden
            // field.
            Class<?> clsMsgQueue = Class.forName("android.os.MessageQueue");
            mNext = clsMsgQueue.getDeclaredMethod("next");
            mNext.setAccessible(true);
            Class<?> clsMessage = Class.forName("android.os.Message");
            mTarget = clsMessage.getDeclaredField("target");
            mTarget.setAccessible(true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            mLocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            // Listeners are made only for providers enabled at this moment; enableGPS and
            // getGPSInfo skip a null listener, so a provider enabled later is not used by this
            // instance.
            if(mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                // The listener only records the fix; both listeners write the same field, so the
                // most recent callback from either provider wins.
                mGPS = new LocationListener()
                {
                    public void onLocationChanged(Location location)
                    {
                        mLocation = location;
                    }
                    
                    public void onProviderDisabled(String provider)
                    {
                    }
                    
                    public void onProviderEnabled(String provider)
                    {
                    }
                    
                    public void onStatusChanged(String provider, int status, Bundle extras)
                    {
                    }
                };
            }
            if(mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                mNetwork = new LocationListener()
                {
                    public void onLocationChanged(Location location)
                    {
                        mLocation = location;
                    }
                    
                    public void onProviderDisabled(String provider)
                    {
                    }
                    
                    public void onProviderEnabled(String provider)
                    {
                    }
                    
                    public void onStatusChanged(String provider, int status, Bundle extras)
                    {
                    }
                };
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            mConManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            mTimers = new ArrayList<mTimer>();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            // A square of the longer screen side fits a full-screen image in either orientation;
            // for example a 1080 by 1920 screen gives a 1920 by 1920 bitmap.
            moBitmap = Bitmap.createBitmap(Math.max(mMetrics.widthPixels, mMetrics.heightPixels), Math.max(mMetrics.widthPixels, mMetrics.heightPixels), Bitmap.Config.ARGB_8888);
            moSrc = new Rect();
            moDst = new Rect();
            moColorPaint = new Paint();
            moShaderPaint = new Paint();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public Activity getActivity()
    {
        return mActivity;
    }
    
    /**
     * Casts to RFClient, so the activity must be one; a null activity is stored but skips all
     * setup, and the camera and edit box are then not created.
     */
    public void setActivity(Activity activity)
    {
        mActivity = (RFClient)activity;
        if(mActivity != null)
        {
            try
            {
                Configuration oConfig = mActivity.getResources().getConfiguration();
                // densityDpi is read through reflection; on failure the DENSITY_DEFAULT fallback
                // makes getScale return 1.
                miDPI = Configuration.class.getField("densityDpi").getInt(oConfig);
            }
            catch(Exception ex)
            {
                miDPI = DisplayMetrics.DENSITY_DEFAULT;
            }
            
            try
            {
                mCamera = new RFCamera(activity);
                // The flag is set only after RFCamera builds without throwing; takePicture returns
                // null while it is false.
                mbCamera = true;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            
            try
            {
                mEditBox = new RFEdit(mActivity);
                mEditBox.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // A one-pixel rectangle at the top-left corner keeps the box in the view tree,
                // able to take focus and receive keyboard input while out of sight; setEditPos
                // moves it to a real box.
                mEditBox.layout(-1, -1, 0, 0);
                mEditBox.setVisibility(View.VISIBLE);
                mEditBox.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                // This starts in the unmasked mode; setEditType switches to the masked password
                // input type and transformation and back.
                mEditBox.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mEditBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                mEditBox.addTextChangedListener(new TextWatcher()
                {
                    // Forwards each of the count inserted characters from start: tab and carriage
                    // return go to onKeyDown, any other character to onChar, always with the
                    // focused window's index. For example, typing 'a' calls onChar(index, 'a').
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        if(mbIgnore == false)
                        {
                            if(count >= 1)
                            {
                                int i;
                                char iChar;
                                boolean bReplace = false;
                                for(i = 0; i < count; i++)
                                {
                                    iChar = s.charAt(start + i);
                                    switch(iChar)
                                    {
                                        // A newline is turned into a carriage return and falls
                                        // through into the next case, so Enter reaches RFJNI as
                                        // onKeyDown with '\r'.
                                        case '\n':
                                        {
                                            iChar = '\r';
                                        }
                                        case '\t':
                                        case '\r':
                                        {
                                            bReplace = true;
                                            RFJNI.onKeyDown(mEditBox.mFocus.miIndex, iChar);
                                            break;
                                        }
                                        default:
                                        {
                                            RFJNI.onChar(mEditBox.mFocus.miIndex, iChar);
                                            break;
                                        }
                                    }
                                }
                                // After a tab or line break, the text is rewritten without
                                // carriage returns or newlines, so a line break never stays in the
                                // box; tabs are not removed. setEditText sets mbIgnore, so this
                                // rewrite is not forwarded again.
                                if(bReplace == true)
                                {
                                    String sReturn = s.toString();
                                    sReturn = sReturn.replaceAll("\r", "").replaceAll("\n", "");
                                    setEditText(sReturn);
                                }
                            }
                        }
                    }
                    
                    // Runs before onTextChanged and sends one backspace (8) per character being
                    // replaced, but only when new text arrives. Selecting 3 characters and typing
                    // 'x' gives count 3 and after 1, so three backspaces precede onChar('x'); a
                    // pure deletion, with after 0, sends nothing here.
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                        if(mbIgnore == false)
                        {
                            if(after >= 1)
                            {
                                // Send a backspace for every replaced character
                                for(int i = 0; i < count; i++)
                                {
                                    RFJNI.onKeyDown(mEditBox.mFocus.miIndex, 8);
                                }
                            }
                        }
                    }
                    
                    public void afterTextChanged(Editable s)
                    {
                    }
                });
                // The box joins the top-level container; setEditParent can move it under a window
                // later.
                mActivity.mViews.addView(mEditBox);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering the receiver also delivers the
     * current state at once, and miBatteryPct is filled without waiting for a change.
     */
    private void startWatchingBattery()
    {
        try
        {
            mBatteryRec = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    try
                    {
                        // Missing extras default to -1.
                        int status = intent.getIntExtra("status", -1);
                        int level = intent.getIntExtra("level", -1);
                        int scale = intent.getIntExtra("scale", -1);
                        
                        if(status == BatteryManager.BATTERY_STATUS_UNKNOWN)
                        {
                            miBatteryPct = -1;
                        }
                        else
                        {
                            // A scale below 0.1, including the -1 of a missing extra, gives 0% and
                            // avoids dividing by zero or a negative scale.
                            if(((float)scale) < 0.1f)
                            {
                                miBatteryPct = 0;
                            }
                            else
                            {
                                // For example level 57 and scale 100 give 57; the float product is
                                // truncated by the int cast.
                                miBatteryPct = (int)(((float)level / (float)scale) * 100);
                            }
                            // Both charging and full count as charging.
                            mbBatteryCharging = ((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL));
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mBatteryRec, filter);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only unregisters when the receiver was created; an exception such as one for a receiver that
     * was never registered is caught and printed.
     */
    private void stopWatchingBattery()
    {
        try
        {
            if(mBatteryRec != null)
            {
                unregisterReceiver(mBatteryRec);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Keeps mbExtStoAva and mExtDir current as storage is mounted or removed.
     */
    private void startWatchingExternalStorage()
    {
        try
        {
            mExtStoRec = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    try
                    {
                        updateExternalStorageState();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Media broadcasts carry a file URI, and an IntentFilter with data actions only
            // matches them when that scheme is added.
            filter.addDataScheme("file");
            registerReceiver(mExtStoRec, filter);
            // Reads the state once now, because broadcasts arrive only on later changes.
            updateExternalStorageState();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private void stopWatchingExternalStorage()
    {
        try
        {
            if(mExtStoRec != null)
            {
                unregisterReceiver(mExtStoRec);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * mExtDir is left at its last mounted value when storage goes away; only the flag tells
     * readers whether it is usable.
     */
    private void updateExternalStorageState()
    {
        try
        {
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state))
            {
                mExtDir = Environment.getExternalStorageDirectory();
                mbExtStoAva = true;
            }
            else
            {
                mbExtStoAva = false;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Registers for signal-strength changes through the telephony service; a device without it
     * throws here, and the exception is caught and printed.
     */
    private void startWatchingSignalStrength()
    {
        try
        {
            mSigStrengthListener = new PhoneStateListener()
            {
                public void onSignalStrengthsChanged(SignalStrength signalStrength)
                {
                    try
                    {
                        super.onSignalStrengthsChanged(signalStrength);
                        // getLevel gives 0 to 4, so dividing by 4 and scaling gives 0, 25, 50, 75
                        // or 100; for example level 3 gives 75.
                        miSignalPct = (int)((((float)signalStrength.getLevel())/4) * 100.0f);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            mgr.listen(mSigStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private void stopWatchingSignalStrength()
    {
        try
        {
            if(mSigStrengthListener != null)
            {
                TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // LISTEN_NONE stops all callbacks to this listener.
                mgr.listen(mSigStrengthListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * A null parent means the view sits directly in the activity's top-level container.
     */
    public void bringWindowToTop(View mView, RFWindow mParent)
    {
        if(mView != null)
        {
            try
            {
                if(mParent != null)
                {
                    mParent.bringChildToFront(mView);
                }
                else
                {
                    mActivity.mViews.bringChildToFront(mView);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Gives the window the next index from miIndex, adds it at the requested size, positions it
     * and leaves it invisible, so the caller must call showWindow to display it.
     */
    public RFWindow createWindow(RFWindow mParent, int iLeft, int iTop, int iWidth, int iHeight)
    {
        RFWindow mView = null;
        
        try
        {
            mView = new RFWindow(mActivity, miIndex);
            miIndex++;
            if(mParent != null)
            {
                mParent.addView(mView, iWidth, iHeight);
            }
            else
            {
                mActivity.mViews.addView(mView, iWidth, iHeight);
            }
            // Flag 0 applies both position and size as given.
            setWindowPos(mView, iLeft, iTop, iWidth, iHeight, 0);
            showWindow(mView, View.INVISIBLE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return mView;
    }
        
    /**
     * Removes the window from its parent, or from the top-level container, and kills all of its
     * timers with event -1. Returns its index, or -1 if any step threw.
     */
    public int destroyWindow(RFWindow mView, RFWindow mParent)
    {
        int iIndex = -1;
        
        try
        {
            if(mParent != null)
            {
                mParent.removeView(mView);
            }
            else
            {
                mActivity.mViews.removeView(mView);
            }
            killTimer(mView, -1);
            iIndex = mView.miIndex;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iIndex;
    }
    
    /**
     * Returns the canvas the window keeps; null if the window is null.
     */
    public Canvas getCanvas(RFWindow mView)
    {
        Canvas mCanvas = null;
        
        try
        {
            mCanvas = mView.mCanvas;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return mCanvas;
    }
    
    public int getIndex(RFWindow mView)
    {
        int iIndex = -1;
        
        try
        {
            iIndex = mView.miIndex;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iIndex;
    }
    
    /**
     * Copies a width by height block starting at (iLeft, iTop) into a new row-major array with a
     * stride of iWidth. A 10 by 5 block gives 50 ints. Returns null when the window has no bitmap
     * or the block does not fit.
     */
    public int[] getWindowPixels(RFWindow mView, int iLeft, int iTop, int iWidth, int iHeight)
    {
        int[] zPixels = null;
        
        try
        {
            if(mView.mBitmap == null)
            {
                zPixels = null;
            }
            else
            {
                zPixels = IntBuffer.allocate(iWidth * iHeight).array();
                mView.mBitmap.getPixels(zPixels, 0, iWidth, iLeft, iTop, iWidth, iHeight);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            zPixels = null;
        }
        
        return zPixels;
    }
    
    /**
     * Returns a View visibility constant, with INVISIBLE as the fallback when the window is null
     * or the call fails.
     */
    public int isWindowVisible(RFWindow mView)
    {
        int iVis = View.INVISIBLE;
        
        try
        {
            iVis = mView.getVisibility();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iVis;
    }
    
    /**
     * Moves a view from its old parent to a new one, where null on either side means the top-level
     * container; removal runs first so the view never has two parents.
     */
    public void setParent(View mView, RFWindow mOld, RFWindow mNew)
    {
        if(mView != null)
        {
            try
            {
                if(mOld != null)
                {
                    mOld.removeView(mView);
                }
                else
                {
                    mActivity.mViews.removeView(mView);
                }
                if(mNew != null)
                {
                    mNew.addView(mView);
                }
                else
                {
                    mActivity.mViews.addView(mView);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Flag 1 keeps the current size and only moves the window; flag 2 keeps the current position
     * and only resizes it; any other value uses all four arguments. For example flag 1 on a 100 by
     * 40 window moved to (10, 20) gives layout(10, 20, 110, 60).
     */
    public void setWindowPos(RFWindow mView, int iLeft, int iTop, int iWidth, int iHeight, int iFlags)
    {
        if(mView != null)
        {
            try
            {
                switch(iFlags)
                {
                    case 1:
                    {
                        iWidth = mView.getWidth();
                        iHeight = mView.getHeight();
                        break;
                    }
                    case 2:
                    {
                        iLeft = mView.getLeft();
                        iTop = mView.getTop();
                        break;
                    }
                }
                mView.layout(iLeft, iTop, (iLeft + iWidth), (iTop + iHeight));
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    public void showWindow(final RFWindow mView, final int iVis)
    {
        if(mView != null)
        {
            try
            {
                mView.setVisibility(iVis);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Lowers a window's index by one and moves its timers with it. Timers are matched against the
     * old index before it is decremented, so the two stay in step.
     */
    public void updateIndex(RFWindow mView)
    {
        if(mView != null)
        {
            try
            {
                for(int i = 0; i < mTimers.size(); i++)
                {
                    mTimer timer = mTimers.get(i);
                    if(timer.miView == mView.miIndex)
                    {
                        timer.miView--;
                    }
                }
                mView.miIndex--;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the first timer of the window whose event matches, with -1 matching any event; null
     * when none matches.
     */
    private mTimer getTimer(final int iView, final int iEvent)
    {
        try
        {
            for(int i = 0; i < mTimers.size(); i++)
            {
                mTimer timer = mTimers.get(i);
                if(timer.miView == iView)
                {
                    if((iEvent == -1) || (timer.miEvent == iEvent))
                    {
                        return timer;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * With event -1, each call removes one of the window's timers and then calls itself again
     * until getTimer finds none, so all of them go. A specific event removes only that timer.
     * removeCallbacks drops any pending run before the timer leaves the list.
     */
    public void killTimer(RFWindow mView, int iEvent)
    {
        if(mView != null)
        {
            try
            {
                mTimer oTimer = getTimer(mView.miIndex, iEvent);
                if(oTimer != null)
                {
                    mActivity.mHandler.removeCallbacks(oTimer);
                    mTimers.remove(oTimer);
                    if(iEvent == -1)
                    {
                        killTimer(mView, iEvent);
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * A new window and event pair gets a fresh timer. An existing pair has its pending run
     * cancelled and is reposted with the new interval, so calling again restarts the countdown and
     * never duplicates the timer.
     */
    public void setTimer(RFWindow mView, int iEvent, int iTime)
    {
        if(mView != null)
        {
            try
            {
                mTimer oTimer = getTimer(mView.miIndex, iEvent);
                if(oTimer == null)
                {
                    oTimer = new mTimer(mView.miIndex, iEvent, iTime);
                    mActivity.mHandler.postDelayed(oTimer, iTime);
                    mTimers.add(oTimer);
                }
                else
                {
                    mActivity.mHandler.removeCallbacks(oTimer);
                    oTimer.miTime = iTime;
                    mActivity.mHandler.postDelayed(oTimer, iTime);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Format 1 is intersect, 2 union, 3 xor and 4 difference; any other value returns null. The
     * result is a new Region, and both inputs are left as they were.
     */
    public Region combineRegion(Region oRgn1, Region oRgn2, int iFormat)
    {
        Region region = null;
        Region.Op format;
        
        try
        {
            switch(iFormat)
            {
                case 1:
                {
                    format = Region.Op.INTERSECT;
                    break;
                }
                case 2:
                {
                    format = Region.Op.UNION;
                    break;
                }
                case 3:
                {
                    format = Region.Op.XOR;
                    break;
                }
                case 4:
                {
                    format = Region.Op.DIFFERENCE;
                    break;
                }
                default:
                {
                    return null;
                }
            }
            region = new Region();
            region.op(oRgn1, oRgn2, format);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            region = null;
        }
        
        return region;
    }
    
    /**
     * Same format codes as above, but the rectangle is combined into oRgn itself; an unknown
     * format leaves oRgn unchanged.
     */
    public void combineRegion(Region oRgn, int iLeft, int iTop, int iRight, int iBottom, int iFormat)
    {
        if(oRgn != null)
        {
            try
            {
                Region.Op format;
                switch(iFormat)
                {
                    case 1:
                    {
                        format = Region.Op.INTERSECT;
                        break;
                    }
                    case 2:
                    {
                        format = Region.Op.UNION;
                        break;
                    }
                    case 3:
                    {
                        format = Region.Op.XOR;
                        break;
                    }
                    case 4:
                    {
                        format = Region.Op.DIFFERENCE;
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }
                oRgn.op(iLeft, iTop, iRight, iBottom, format);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    public Region copyRegion(Region oRgn)
    {
        Region oNew = null;
        
        try
        {
            oNew = new Region(oRgn);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return oNew;
    }
    
    public Region createRegion(int iLeft, int iTop, int iRight, int iBottom)
    {
        Region oRgn = null;
        
        try
        {
            oRgn = new Region(iLeft, iTop, iRight, iBottom);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return oRgn;
    }
    
    /**
     * Returns the region's bounding box as left, top, right and bottom, or null if oClip is null.
     */
    public int[] getRect(Region oClip)
    {
        int[] iReturn = null;
        
        try
        {
            Rect oRect = oClip.getBounds();
            iReturn = new int[] { oRect.left, oRect.top, oRect.right, oRect.bottom };
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iReturn;
    }
    
    public void translateRegion(Region oRgn, int iLeft, int iTop)
    {
        if(oRgn != null)
        {
            try
            {
                oRgn.translate(iLeft, iTop);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    public Bitmap createBitmap(int iWidth, int iHeight)
    {
        Bitmap bitmap = null;
        
        try
        {
            bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return bitmap;
    }
    
    public Canvas createCanvas(Bitmap hBitmap)
    {
        Canvas canvas = null;
        
        try
        {
            canvas = new Canvas(hBitmap);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return canvas;
    }
    
    /**
     * Angle 0 runs color1 to color2 from left to right, 90 from top to bottom, and 45 from the
     * top-left to the bottom-right corner. Angle 135 puts color2 at the top-right and color1 at
     * the bottom-left. Any other angle leaves oShader null and draws nothing.
     */
    public void drawGradient(Canvas oCanvas, int iLeft, int iTop, int iRight, int iBottom, int iColor1, int iColor2, int iAngle, boolean bRTL, Region oClip)
    {
        Shader oShader = null;
        
        try
        {
            switch(iAngle)
            {
                case 0:
                {
                    oShader = new LinearGradient(iLeft, 0, iRight, 0, iColor1, iColor2, Shader.TileMode.CLAMP);
                    break;
                }
                case 45:
                {
                    oShader = new LinearGradient(iLeft, iTop, iRight, iBottom, iColor1, iColor2, Shader.TileMode.CLAMP);
                    break;
                }
                case 90:
                {
                    oShader = new LinearGradient(0, iTop, 0, iBottom, iColor1, iColor2, Shader.TileMode.CLAMP);
                    break;
                }
                case 135:
                {
                    oShader = new LinearGradient(iRight, iTop, iLeft, iBottom, iColor2, iColor1, Shader.TileMode.CLAMP);
                    break;
                }
            }
            if(oShader != null)
            {
                moShaderPaint.setShader(oShader);
                moDst.set(new Rect(iLeft, iTop, iRight, iBottom));
                // Under right-to-left the rectangle is mirrored, and the shader is shifted by the
                // same amount so the gradient moves with it. On a 200-wide canvas, rect 10..60
                // becomes 140..190 and the shader is translated by 130.
                if(bRTL == true)
                {
                    setRTLRect(oCanvas, moDst);
                    Matrix oMatrix = new Matrix();
                    oMatrix.setTranslate(moDst.left - iLeft, 0);
                    oShader.setLocalMatrix(oMatrix);
                }
                // REPLACE sets the clip to oClip alone; save and restore bring back the canvas's
                // previous clip after drawing.
                oCanvas.save();
                if(oClip != null)
                {
                    oCanvas.clipRegion(oClip, Region.Op.REPLACE);
                }
                oCanvas.drawRect(moDst, moShaderPaint);
                oCanvas.restore();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Copies the width by height pixels into the top-left of the shared scratch bitmap with a
     * stride of iWidth, then draws the source rectangle scaled into the destination rectangle.
     */
    public void drawImage(Canvas oCanvas, int[] zPixels, int iWidth, int iHeight, int iSrcLeft, int iSrcTop, int iSrcRight, int iSrcBottom, int iDstLeft, int iDstTop, int iDstRight, int iDstBottom, boolean bRTL, Region oClip)
    {
        try
        {
            // The scratch bitmap grows to the larger of each dimension and never shrinks, so later
            // smaller images reuse it.
            if((iWidth > moBitmap.getWidth()) || (iHeight > moBitmap.getHeight()))
            {
                moBitmap = Bitmap.createBitmap(Math.max(iWidth, moBitmap.getWidth()), Math.max(iHeight, moBitmap.getHeight()), Bitmap.Config.ARGB_8888);
            }
            
            moBitmap.setPixels(zPixels, 0, iWidth, 0, 0, iWidth, iHeight);
            
            moSrc.set(new Rect(iSrcLeft, iSrcTop, iSrcRight, iSrcBottom));
            moDst.set(new Rect(iDstLeft, iDstTop, iDstRight, iDstBottom));
            // Opaque white paint draws the bitmap at full opacity without tinting it.
            moColorPaint.setColor(Color.WHITE);
                        
            // The destination is mirrored against the canvas width and the source against the
            // image width. With iWidth 100 and a source of 10..40, the span is 30, the new right
            // is 90 and the new left is 60.
            if(bRTL == true)
            {
                setRTLRect(oCanvas, moDst);
                int iTemp = moSrc.right - moSrc.left;
                moSrc.right = iWidth - moSrc.left;
                moSrc.left = moSrc.right - iTemp;
            }
            oCanvas.save();
            if(oClip != null)
            {
                oCanvas.clipRegion(oClip, Region.Op.REPLACE);
            }
            oCanvas.drawBitmap(moBitmap, moSrc, moDst, moColorPaint);
            oCanvas.restore();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Under right-to-left, both x coordinates are mirrored against the canvas width, so x 30 on a
     * 200-wide canvas becomes 170; the stroke width is iSize pixels.
     */
    public void drawLine(Canvas oCanvas, int iX1, int iY1, int iX2, int iY2, int iColor, int iSize, boolean bRTL, Region oClip)
    {
        try
        {
            moColorPaint.setColor(iColor);
            moColorPaint.setStrokeWidth(iSize);
            if(bRTL == true)
            {
                iX1 = oCanvas.getWidth() - iX1;
                iX2 = oCanvas.getWidth() - iX2;
            }
            oCanvas.save();
            if(oClip != null)
            {
                oCanvas.clipRegion(oClip, Region.Op.REPLACE);
            }
            oCanvas.drawLine(iX1, iY1, iX2, iY2, moColorPaint);
            oCanvas.restore();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Measures the text into miWidth and miHeight and, unless bCal is true, draws it in the box.
     * With bCal true it only measures, and callers read the result through getBitmapWidth and
     * getBitmapHeight.
     */
    public void drawText(Canvas oCanvas, String sText, int iLeft, int iTop, int iRight, int iBottom, Region oClip, int iHorzAlign, int iVertAlign, int iColor, int iSize, int iFont, int iStyle, boolean bUnderlined, boolean bSingleLine, boolean bCal, boolean bRTL)
    {
        int iWidth, iHeight;
        Layout.Alignment align;
        
        try
        {
            mTextPaint.setColor(iColor);
            mTextPaint.setUnderlineText(bUnderlined);
            mTextPaint.setTextSize(iSize);
            setTypeFace(iFont, iStyle);
            
            // Horizontal alignment: 1 = center, 2 = right
            align = Layout.Alignment.ALIGN_NORMAL;
            switch(iHorzAlign)
            {
                case 1:
                {
                    align = Layout.Alignment.ALIGN_CENTER;
                    break;
                }
                case 2:
                {
                    align = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                }
            }
            iWidth = iRight - iLeft;
            iHeight = iBottom - iTop;
            
            // Single-line height is three quarters of the font's ascent-to-descent span, so a
            // 20-pixel span gives 15.
            miWidth = (int)mTextPaint.measureText(sText);
            if(bSingleLine == true)
            {
                miHeight = (int)((mTextPaint.descent() - mTextPaint.ascent()) * 0.75f);
            }
            else
            {
                // Multi-line text is wrapped to the box width with a spacing multiplier of 1, one
                // extra pixel between lines and no font padding; its measured width is capped at
                // the box width.
                moLayout = new StaticLayout(sText, mTextPaint, iWidth, align, 1, 1, false);
                miWidth = Math.min(miWidth, iWidth);
                miHeight = moLayout.getHeight();
            }
            
            if(bCal == false)
            {
                moDst.set(new Rect(iLeft, iTop, iRight, iBottom));
                if(bRTL == true)
                {
                    setRTLRect(oCanvas, moDst);
                }
                oCanvas.save();
                if(oClip != null)
                {
                    // Unlike the other draw methods, text clips to the intersection of the current
                    // clip and oClip.
                    oCanvas.clipRegion(oClip, Region.Op.INTERSECT);
                }
                if(bSingleLine == true)
                {
                    int iX, iY;
                    switch(iHorzAlign)
                    {
                        case 1:
                        {
                            // Centering uses the unmirrored box width with the mirrored left edge,
                            // so the offset is the same in both directions.
                            iX = moDst.left + ((iWidth - miWidth) / 2);
                            break;
                        }
                        case 2:
                        {
                            iX = moDst.right - miWidth;
                            break;
                        }
                        default:
                        {
                            iX = moDst.left;
                            break;
                        }
                    }
                    // Vertical alignment: 1 = center, 2 = bottom
                    switch(iVertAlign)
                    {
                        case 1:
                        {
                            iY = moDst.bottom - ((iHeight - miHeight) / 2);
                            break;
                        }
                        case 2:
                        {
                            iY = moDst.bottom;
                            break;
                        }
                        default:
                        {
                            iY = moDst.top + miHeight;
                            break;
                        }
                    }
                    oCanvas.drawText(sText, iX, iY, mTextPaint);
                }
                else
                {
                    // The wrapped layout ignores both alignment switches here and draws from the
                    // box's top-left; the layout applies horizontal alignment itself, and restore
                    // undoes the translate.
                    oCanvas.translate(moDst.left, moDst.top);
                    moLayout.draw(oCanvas);
                }
                oCanvas.restore();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * invalidate only schedules a redraw, so the window draws on the next UI pass.
     */
    public void render(RFWindow mView)
    {
        try
        {
            mbOverride = false;
            mView.invalidate();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only the given rectangle is marked dirty for the next draw.
     */
    public void renderClipped(RFWindow mView, int iLeft, int iTop, int iRight, int iBottom)
    {
        try
        {
            mbOverride = false;
            mView.invalidate(iLeft, iTop, iRight, iBottom);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Mirrors the rectangle across the canvas width and keeps its width. On a 300-wide canvas,
     * 20..120 becomes 180..280.
     */
    private void setRTLRect(Canvas oCanvas, Rect rc)
    {
        try
        {
            int iWidth = rc.right - rc.left;
            rc.right = oCanvas.getWidth() - rc.left;
            rc.left = rc.right - iWidth;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * iStyle is passed unchanged to Typeface.create as a style constant such as NORMAL or BOLD.
     */
    private void setTypeFace(int iFont, int iStyle)
    {
        try
        {
            // Font: 1 = monospace, 2 = serif, otherwise default
            switch(iFont)
            {
                case 1:
                {
                    mTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, iStyle));
                    break;
                }
                case 2:
                {
                    mTextPaint.setTypeface(Typeface.create(Typeface.SERIF, iStyle));
                    break;
                }
                default:
                {
                    mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, iStyle));
                    break;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns pixels only when the requested size equals the bitmap's real size; otherwise, or for
     * a null bitmap, it returns null.
     */
    public int[] getPixels(Bitmap hBitmap, int iWidth, int iHeight)
    {
        int[] zPixels = null;
        
        try
        {
            if((hBitmap != null) && (iWidth == hBitmap.getWidth()) && (iHeight == hBitmap.getHeight()))
            {
                zPixels = IntBuffer.allocate(iWidth * iHeight).array();
                hBitmap.getPixels(zPixels, 0, iWidth, 0, 0, iWidth, iHeight);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            zPixels = null;
        }
        
        return zPixels;
    }
    
    /**
     * Pulls one message with the queue's hidden next() and runs it on its Handler, so long loops
     * such as the one in takePicture keep the UI and timers working. next() can wait until a
     * message is due. A null message is skipped, and a message with no target is recycled without
     * dispatch.
     */
    public void doEvents()
    {
        mbOverride = true;
        try
        {
            // Pull one message off the looper's queue and dispatch it
            Message msg = (Message)mNext.invoke(mQueue);
            if(msg != null)
            {
                Handler target = (Handler)mTarget.get(msg);
                if(target != null)
                {
                    target.dispatchMessage(msg);
                }
                msg.recycle();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        mbOverride = false;
    }
    
    /**
     * Counts the post and queues the activity's message-loop runnable on its handler.
     */
    public void onPostMessage()
    {
        try
        {
            miMessages++;
            mActivity.mHandler.post(mActivity.mMessageLoop);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * The buffer is sized by available() and filled with a single read; returns null if the asset
     * cannot be opened or read.
     */
    public byte[] getAsset(String sAsset)
    {
        byte[] pBuffer = null;
        
        try
        {
            InputStream mAsset = mActivity.getAssets().open(sAsset);
            pBuffer = new byte[mAsset.available()];
            mAsset.read(pBuffer);
            mAsset.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            pBuffer = null;
        }
        
        return pBuffer;
    }
    
    /**
     * Encodes the ARGB pixels as PNG bytes. PNG is lossless, so the quality value of 100 does not
     * change the output.
     */
    public byte[] getBMPData(int[] zPixels, int iWidth, int iHeight)
    {
        byte[] zReturn = null;
        
        try
        {
            Bitmap hBitmap = Bitmap.createBitmap(zPixels, iWidth, iHeight, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            hBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            zReturn = stream.toByteArray();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return zReturn;
    }
    
    /**
     * Decodes image bytes into ARGB_8888 pixels and can scale them by getScale. A 48 by 48 image
     * at scale 1.5 becomes 72 by 72, or 5184 ints. The final size is stored for getBitmapWidth and
     * getBitmapHeight.
     */
    public int[] extractBMP(byte[] pBytes, boolean bScale)
    {
        int[] pData = null;
        
        try
        {
            float iScale;
            Bitmap hBitmap = BitmapFactory.decodeByteArray(pBytes, 0, pBytes.length, mOptions);
            if(bScale == true)
            {
                iScale = getScale();
                // Scaled sizes are truncated by the int cast, and scaling uses no filtering.
                hBitmap = Bitmap.createScaledBitmap(hBitmap, (int)(hBitmap.getWidth() * iScale), (int)(hBitmap.getHeight() * iScale), false);
            }
            miWidth = hBitmap.getWidth();
            miHeight = hBitmap.getHeight();
            
            pData = IntBuffer.allocate(hBitmap.getWidth() * hBitmap.getHeight()).array();
            hBitmap.getPixels(pData, 0, hBitmap.getWidth(), 0, 0, hBitmap.getWidth(), hBitmap.getHeight());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            pData = null;
        }
        
        return pData;
    }
    
    public int getBitmapHeight()
    {
        return miHeight;
    }
    
    public int getBitmapWidth()
    {
        return miWidth;
    }
    
    /**
     * Closing also drops the stream, so the next sendBTDevice connects again.
     */
    public void closeBTDevice()
    {
        try
        {
            if(mSocket != null)
            {
                mSocket.close();
                mSocket = null;
                mOut = null;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * The first send after setBTDevice connects the socket and opens its stream; later sends reuse
     * the stream. With no socket, the data is dropped silently.
     */
    public void sendBTDevice(byte[] pData)
    {
        try
        {
            if(mSocket != null)
            {
                if(mOut == null)
                {
                    mSocket.connect();
                    mOut = mSocket.getOutputStream();
                }
                mOut.write(pData);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns an empty string on success, or a message describing why no socket was made. Any
     * previous socket is closed before a new one replaces it.
     */
    public String setBTDevice(String sDevice)
    {
        Method oMethod;
        String sReturn = "";
        
        try
        {
            if(mAdapter.isEnabled() == true)
            {
                Set<BluetoothDevice> oDevices = mAdapter.getBondedDevices();
                if(oDevices.size() > 0)
                {
                    Iterator<BluetoothDevice> iterator = oDevices.iterator();
                    BluetoothDevice oDevice;
                    // The message is set before the search and stays only when no paired device
                    // name matches sDevice.
                    sReturn = "No paired bluetooth device named " + sDevice;
                    while(iterator.hasNext())
                    {
                        oDevice = iterator.next();
                        if(oDevice.getName().equals(sDevice))
                        {
                            if(mSocket != null)
                            {
                                closeBTDevice();
                            }
                            
                            // createRfcommSocket is looked up by reflection and called on channel
                            // 1.
                            oMethod = oDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                            mSocket = (BluetoothSocket)oMethod.invoke(oDevice, Integer.valueOf(1));
                            sReturn = "";
                            if(mSocket == null)
                            {
                                sReturn = "Failed to create socket";
                            }
                            break;
                        }
                    }
                }
                else
                {
                    sReturn = "No paired bluetooth devices available";
                }
            }
            else
            {
                sReturn = "Bluetooth not enabled";
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            sReturn = "Exception thrown";
        }
        
        return sReturn;
    }
    
    /**
     * Swaps the activity to the camera layout, runs a preview with capture and cancel buttons, and
     * pumps messages until the camera is hidden. It then restores the window views and returns the
     * rotated shot as PNG bytes. Returns null without a camera or without a captured bitmap.
     */
    public byte[] takePicture(float iWidth, float iHeight, int iTimeout)
    {
        byte[] zPixels = null;
        
        try
        {
            if(mbCamera == false)
            {
                return zPixels;
            }
            mActivity.setContentView(R.layout.camera);
            mCamera.setCamera(iWidth, iHeight);
            mCamera.setRotation(((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());
            mCamera.layout(0, 0, getClientWidth(), getClientHeight());
            mCamera.setVisibility(View.VISIBLE);
            
            final FrameLayout preview = (FrameLayout)mActivity.findViewById(R.id.camera_preview);
            preview.addView(mCamera);
            
            // Add a listener to the Capture button
            Button oCapture = (Button)mActivity.findViewById(R.id.button_capture);
            oCapture.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        mCamera.mCamera.takePicture(null, null, mCamera.mPicture);
                    }
                }
            );
            
            // Add a listener to the cancel button
            Button oCancel = (Button)mActivity.findViewById(R.id.button_cancel);
            oCancel.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        mCamera.mbVisible = false;
                    }
                }
            );
            
            // Close the preview once the timeout (in seconds) has passed
            Runnable oTimer = new Runnable()
            {
                public void run()
                {
                    mCamera.mbVisible = false;
                }
            };
            // The timeout is in seconds, so 30 gives a 30000 ms delay, after which the preview is
            // closed as if cancelled.
            mActivity.mHandler.postDelayed(oTimer, iTimeout * 1000);
            
            // This loop blocks the caller while doEvents keeps dispatching the button clicks, the
            // timeout and camera callbacks.
            while(mCamera.mbVisible == true)
            {
                doEvents();
            }
            preview.removeAllViews();
            // The timeout is removed so a late run does not clear mbVisible during a later call.
            mActivity.mHandler.removeCallbacks(oTimer);
            mActivity.setContentView(mActivity.mViews);
            if(mCamera.mBitmap != null)
            {
                Matrix oMatrix = new Matrix();
                // The bitmap is rotated by the camera's recorded orientation before encoding.
                oMatrix.postRotate(mCamera.miOrientation);
                Bitmap hReturn = Bitmap.createBitmap(mCamera.mBitmap, 0, 0, mCamera.mBitmap.getWidth(), mCamera.mBitmap.getHeight(), oMatrix, false);
                mCamera.clearCamera();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                hReturn.compress(Bitmap.CompressFormat.PNG, 100, stream);
                zPixels = stream.toByteArray();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return zPixels;
    }
    
    /**
     * Decrypts AES in CBC mode with PKCS7 padding and a fixed initialization vector built inline.
     * The key's length, 16, 24 or 32 bytes, selects the AES variant. Wrong keys or bad padding
     * throw and return null.
     */
    public byte[] decryptAES(byte[] zData, byte[] zKey)
    {
        try
        {
            Cipher oCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec oKey = new SecretKeySpec(zKey, "AES");
            IvParameterSpec oSpec = new IvParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
            oCipher.init(Cipher.DECRYPT_MODE, oKey, oSpec);
            byte[] pReturn = oCipher.doFinal(zData);
            if(pReturn != null)
            {
                return pReturn;
            }
            return null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * The MD5 digest is always 16 bytes, and all of them are copied.
     */
    public byte[] getMD5Hash(byte[] zData)
    {
        try
        {
            byte[] pReturn = new byte[16];
            MessageDigest oDigest = MessageDigest.getInstance("MD5");
            oDigest.update(zData);
            byte[] bytes = oDigest.digest();
            System.arraycopy(bytes, 0, pReturn, 0, pReturn.length);
            return pReturn;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * The caret window is created once and reused. Each call resizes it, hides it and moves it
     * under oView, remembering that parent in mParent for the next move.
     */
    public void createCursor(RFWindow oView, int iWidth, int iHeight)
    {
        try
        {
            if(mCursor == null)
            {
                mCursor = new RFWindow(mActivity, -1);
                mActivity.mViews.addView(mCursor);
                mCursor.mbOverride = true;
            }
            setWindowPos(mCursor, 0, 0, iWidth, iHeight, 0);
            showWindow(mCursor, View.INVISIBLE);
                
            setParent(mCursor, mCursor.mParent, oView);
            mCursor.mParent = oView;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Acts only while blinking is active; it stops the blink runnable and leaves the caret hidden.
     */
    public void hideCursor()
    {
        try
        {
            if((mCursor != null) && (mSelTimer != null))
            {
                mActivity.mHandler.removeCallbacks(mSelTimer);
                showWindow(mCursor, View.INVISIBLE);
                mSelTimer = null;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Needs createCursor to have run first so the caret has a parent. Under right-to-left, x is
     * mirrored against the parent's width, and flag 1 keeps the caret's size.
     */
    public void setCursorPos(int iX, int iY, boolean bRTL)
    {
        try
        {
            if(bRTL == true)
            {
                iX = mCursor.mParent.getWidth() - iX;
            }
            setWindowPos(mCursor, iX, iY, 0, 0, 1);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reparents the caret under oView, raises it and starts a 500 ms blink when none is running,
     * so repeated calls never stack blink runnables. It then focuses the edit box so typed keys
     * keep arriving.
     */
    public void showCursor(RFWindow oView)
    {
        try
        {
            if(mCursor != null)
            {
                setParent(mCursor, mCursor.mParent, oView);
                mCursor.mParent = oView;
                bringWindowToTop(mCursor, null);
                if(mSelTimer == null)
                {
                    // Blink the cursor every 500 ms
                    mSelTimer = new Runnable()
                    {
                        // Each run flips the caret's visibility and reposts itself, until
                        // hideCursor removes it.
                        public void run()
                        {
                            if(mCursor.getVisibility() == View.VISIBLE)
                            {
                                showWindow(mCursor, View.INVISIBLE);
                            }
                            else
                            {
                                showWindow(mCursor, View.VISIBLE);
                            }
                            mActivity.mHandler.postDelayed(this, 500);
                        }
                    };
                    mActivity.mHandler.postDelayed(mSelTimer, 500);
                }
            }
            mEditBox.requestFocus();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets the text and selection from the caller's state without forwarding them to RFJNI as
     * typed keys.
     */
    public void updateCursor(String sText, int iSelStart, int iSelEnd)
    {
        try
        {
            mbIgnore = true;
            setEditText(sText);
            setEditSelection(iSelStart, iSelEnd);
            mbIgnore = false;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * The Date constructor takes the year minus 1900 and a month starting at 0, and the arguments
     * are passed to it unchanged; a bad pattern returns an empty string.
     */
    @SuppressLint("SimpleDateFormat")
    public String formatDateTime(String sFormat, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
    {
        String sText = "";
        
        try
        {
            Date oDate = new Date(iYear, iMonth, iDay, iHour, iMinute, iSecond);
            SimpleDateFormat oFormat = new SimpleDateFormat(sFormat);
            sText = oFormat.format(oDate);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            sText = "";
        }
        
        return sText;
    }
    
    /**
     * The month starts at 0, as in Calendar. The result is a Calendar day constant from 1 for
     * Sunday to 7 for Saturday, with MONDAY returned on failure.
     */
    public int getDayOfWeek(int iYear, int iMonth, int iDay)
    {
        int iDayOfWeek = Calendar.MONDAY;
        
        try
        {
            Calendar oCalendar = Calendar.getInstance();
            oCalendar.set(Calendar.YEAR, iYear);
            oCalendar.set(Calendar.MONTH, iMonth);
            oCalendar.set(Calendar.DAY_OF_MONTH, iDay);
            iDayOfWeek = oCalendar.get(Calendar.DAY_OF_WEEK);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iDayOfWeek;
    }
    
    /**
     * Chooses a date-time, date-only or time-only parser from the separators the string contains
     * and returns year, month from 1, day, hour, minute and second. Returns null when neither
     * separator is present or parsing fails.
     */
    public int[] parseDate(String sDate)
    {
        try
        {
            Date oDate;
            
            // 29 = date separator, 30 = time separator
            boolean bDate = sDate.contains(getLocaleInfo(29));
            boolean bTime = sDate.contains(getLocaleInfo(30));
            if((bDate == true) && (bTime == true))
            {
                DateFormat oFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
                oDate = oFormat.parse(sDate);
            }
            else if(bDate == true)
            {
                DateFormat oFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                oDate = oFormat.parse(sDate);
            }
            else if(bTime == true)
            {
                DateFormat oFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
                oDate = oFormat.parse(sDate);
            }
            else
            {
                return null;
            }
            
            Calendar oCalendar = Calendar.getInstance();
            oCalendar.setTime(oDate);
            return new int[] { oCalendar.get(Calendar.YEAR), oCalendar.get(Calendar.MONTH) + 1, oCalendar.get(Calendar.DAY_OF_MONTH), oCalendar.get(Calendar.HOUR_OF_DAY), oCalendar.get(Calendar.MINUTE), oCalendar.get(Calendar.SECOND) };
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    public int getBatteryPct()
    {
        return miBatteryPct;
    }
    
    public int getSignalPct()
    {
        return miSignalPct;
    }
    
    public boolean isBatteryCharging()
    {
        return mbBatteryCharging;
    }
    
    /**
     * Height of the display in pixels from the metrics read in onCreate; 0 if they were not read.
     */
    public int getClientHeight()
    {
        int iReturn = 0;
        
        try
        {
            iReturn = mMetrics.heightPixels;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iReturn;
    }
    
    public int getClientWidth()
    {
        int iReturn = 0;
        
        try
        {
            iReturn = mMetrics.widthPixels;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iReturn;
    }
    
    /**
     * Returns the Settings.Secure ANDROID_ID string, or an empty string on failure.
     */
    @SuppressLint("HardwareIds")
    public String getDeviceId_2()
    {
        String sReturn = "";
        
        try
        {
            sReturn = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            sReturn = "";
        }
        
        return sReturn;
    }
    
    /**
     * Uses the Bluetooth adapter's name; without an adapter the call throws and an empty string is
     * returned.
     */
    public String getDeviceName()
    {
        String sReturn = "";
        
        try
        {
            sReturn = BluetoothAdapter.getDefaultAdapter().getName();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            sReturn = "";
        }
        
        return sReturn;
    }
    
    /**
     * Physical horizontal dots per inch, truncated, with 96 as the fallback.
     */
    public int getDPIX()
    {
        int iReturn = 96;
        
        try
        {
            iReturn = (int)mMetrics.xdpi;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iReturn;
    }
    
    public int getDPIY()
    {
        int iReturn = 96;
        
        try
        {
            iReturn = (int)mMetrics.ydpi;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iReturn;
    }
    
    /**
     * Gives the external path while it is mounted and otherwise falls back to the internal path,
     * so callers always get a usable directory.
     */
    public String getExtDir()
    {
        String sReturn = "";
        
        try
        {
            sReturn = (mbExtStoAva == true) ? mExtDir.getAbsolutePath() : mIntDir.getAbsolutePath();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return sReturn;
    }
    
    public String getIntDir()
    {
        String sReturn = "";
        
        try
        {
            sReturn = mIntDir.getAbsolutePath();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return sReturn;
    }
    
    /**
     * Maps a numeric code to a locale string; codes not listed return an empty string.
     */
    public String getLocaleInfo(int iLCType)
    {
        String sReturn = "";
        
        try
        {
            switch (iLCType)
            {
                // Language name
                case 3:
                {
                    sReturn = Locale.getDefault().getDisplayLanguage();
                    break;
                }
                // Grouping separator
                case 15:
                {
                    DecimalFormatSymbols oSymbols = new DecimalFormatSymbols();
                    sReturn = "" + oSymbols.getGroupingSeparator();
                    break;
                }
                // Decimal separator
                case 14:
                {
                    DecimalFormatSymbols oSymbols = new DecimalFormatSymbols();
                    sReturn = "" + oSymbols.getDecimalSeparator();
                    break;
                }
                // Short date pattern
                case 31:
                {
                    sReturn = ((SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault())).toPattern();
                    break;
                }
                // Long date pattern
                case 32:
                {
                    sReturn = ((SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault())).toPattern();
                    break;
                }
                // Date separator
                case 29:
                {
                    String dateString = ((SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault())).toPattern();
                    // The separator is the first character that is neither a letter, digit nor
                    // underscore. Pattern "M/d/yy" gives "/", and "/" is also the fallback when
                    // none is found.
                    Pattern pattern = Pattern.compile("[^\\w]");
                    Matcher matcher = pattern.matcher(dateString);
                    sReturn = matcher.find() ? matcher.group(0) : "/";
                    break;
                }
                // Time separator
                case 30:
                {
                    String timeString = ((SimpleDateFormat)SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault())).toPattern();
                    // Same scan over the short time pattern, so "H:mm" gives ":", which is also
                    // the fallback.
                    Pattern pattern = Pattern.compile("[^\\w]");
                    Matcher matcher = pattern.matcher(timeString);
                    sReturn = matcher.find() ? matcher.group(0) : ":";
                    break;
                }
                // Time pattern
                case 4099:
                {
                    sReturn = ((SimpleDateFormat)SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM, Locale.getDefault())).toPattern();
                    break;
                }
                // AM designator
                case 40:
                {
                    Calendar oCalendar = Calendar.getInstance();
                    oCalendar.set(Calendar.AM_PM, Calendar.AM);
                    sReturn = oCalendar.getDisplayName(Calendar.AM_PM, Calendar.LONG, Locale.getDefault());
                    break;
                }
                // PM designator
                case 41:
                {
                    Calendar oCalendar = Calendar.getInstance();
                    oCalendar.set(Calendar.AM_PM, Calendar.PM);
                    sReturn = oCalendar.getDisplayName(Calendar.AM_PM, Calendar.LONG, Locale.getDefault());
                    break;
                }
                // Abbreviated day names, Monday to Saturday
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                {
                    Calendar oCalendar = Calendar.getInstance();
                    // Codes 49 to 54 count up from Monday; 51, for example, gives the abbreviated
                    // Wednesday.
                    oCalendar.set(Calendar.DAY_OF_WEEK, (iLCType - 49) + Calendar.MONDAY);
                    sReturn = oCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                    break;
                }
                // Abbreviated Sunday
                case 55:
                {
                    Calendar oCalendar = Calendar.getInstance();
                    oCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    sReturn = oCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                    break;
                }
                // Full day names, Monday to Saturday
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                {
                    Calendar oCalendar = Calendar.getInstance();
                    // Codes 42 to 47 count up from Monday; 44, for example, gives the full
                    // Wednesday.
                    oCalendar.set(Calendar.DAY_OF_WEEK, (iLCType - 42) + Calendar.MONDAY);
                    sReturn = oCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    break;
                }
                // Full Sunday
                case 48:
                {
                    Calendar oCalendar = Calendar.getInstance();
                    oCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    sReturn = oCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    break;
                }
                // Abbreviated month names
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                {
                    Calendar oCalendar = Calendar.getInstance();
                    // Day 1 is set so a month with fewer days than the current date does not roll
                    // over; code 70 gives month index 2, the third month.
                    oCalendar.set(2000, iLCType - 68, 1);
                    sReturn = oCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                    break;
                }
                // Full month names
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                {
                    Calendar oCalendar = Calendar.getInstance();
                    // Codes 56 to 67 are month indexes 0 to 11, so 56 gives the first month.
                    oCalendar.set(2000, iLCType - 56, 1);
                    sReturn = oCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    break;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            sReturn = "";
        }
        
        return sReturn;
    }
    
    /**
     * A density of 320 gives a scale of 2.0, and the 160 fallback gives 1.0.
     */
    public float getScale()
    {
        float iReturn = 1;
        
        try
        {
            iReturn = miDPI / DisplayMetrics.DENSITY_DEFAULT;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return iReturn;
    }
    
    /**
     * Offset from UTC in minutes at the current instant, so daylight saving time is included; a
     * zone at UTC+5:30 gives 330.
     */
    public int getUtcOffset()
    {
        int iOffset = 0;
        
        try
        {
            TimeZone oTZ = TimeZone.getDefault();
            Date oNow = new Date();
            iOffset = oTZ.getOffset(oNow.getTime()) / (60 * 1000);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iOffset;
    }
    
    /**
     * True only when an active network exists and is connected.
     */
    public boolean isInRange()
    {
        boolean bReturn = false;
        
        try
        {
            NetworkInfo oNetwork = mConManager.getActiveNetworkInfo();
            if(oNetwork != null)
            {
                bReturn = oNetwork.isConnected();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return bReturn;
    }
    
    public String getEditText()
    {
        String sReturn = "";
        
        try
        {
            sReturn = mEditBox.getText().toString();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            sReturn = "";
        }
        
        return sReturn;
    }
    
    public void setEditColor(int iRed, int iGreen, int iBlue)
    {
        try
        {
            mEditBox.setTextColor(Color.rgb(iRed, iGreen, iBlue));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only a real change of parent does anything. The selection is saved, the box is moved and the
     * same text is set again through setEditText, so it is not forwarded, and then the selection
     * is restored.
     */
    public void setEditParent(RFWindow mNew)
    {
        try
        {
            if((mNew != null) && (mEditBox.mParent != mNew))
            {
                int iStart = mEditBox.getSelectionStart();
                int iStop = mEditBox.getSelectionEnd();
                setParent(mEditBox, mEditBox.mParent, mNew);
                mEditBox.mParent = mNew;
                setEditText(getEditText());
                mEditBox.setSelection(iStart, iStop);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * A box with positive width and height is placed there and raised within its parent; any other
     * box parks the edit box back at the one-pixel spot.
     */
    public void setEditPos(int iLeft, int iTop, int iRight, int iBottom)
    {
        try
        {
            if(((iRight - iLeft) > 0) && ((iBottom - iTop) > 0))
            {
                mEditBox.layout(iLeft, iTop, iRight, iBottom);
                if(mEditBox.mParent != null)
                {
                    mEditBox.mParent.bringChildToFront(mEditBox);
                }
                else
                {
                    mActivity.mViews.bringChildToFront(mEditBox);
                }
            }
            else
            {
                mEditBox.layout(-1, -1, 0, 0);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * A negative iStop means the end of the text. With 5 characters, (2, -1) selects 2..5, and a
     * start below 0 or a stop past the end is ignored.
     */
    public void setEditSelection(int iStart, int iStop)
    {
        try
        {
            if((iStart >= 0) && (iStop <= mEditBox.length()))
            {
                if(iStop < 0)
                {
                    iStop = mEditBox.length();
                }
                mEditBox.setSelection(iStart, iStop);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * The size is in pixels.
     */
    public void setEditSize(int iSize)
    {
        try
        {
            mEditBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, iSize);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * mbIgnore covers both the clear and the append, so neither reaches RFJNI as key events.
     */
    public void setEditText(String sText)
    {
        try
        {
            mbIgnore = true;
            mEditBox.getText().clear();
            mEditBox.getText().append(sText);
            mbIgnore = false;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * The input type changes only when the mode actually changes, tracked in mbPassword.
     */
    public void setEditType(boolean bPassword)
    {
        try
        {
            if((bPassword == true) && (mEditBox.mbPassword == false))
            {
                mEditBox.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mEditBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            else if((bPassword == false) && (mEditBox.mbPassword == true))
            {
                mEditBox.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mEditBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            mEditBox.mbPassword = bPassword;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * The focus window's index goes with every key the edit box forwards.
     */
    public void setFocus(RFWindow oFocus)
    {
        try
        {
            mEditBox.mFocus = oFocus;
            mEditBox.requestFocus();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only a non-visible value does anything: the text is cleared and the keyboard hidden. Because
     * mbIgnore is false, the clear passes through the watcher, but a pure deletion sends no keys.
     * VISIBLE is a no-op.
     */
    public void showEdit(int iVis)
    {
        if(iVis != View.VISIBLE)
        {
            try
            {
                mEditBox.getText().clear();
                showKeyboard(false);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Zero minimum time and distance ask for every update. Removing updates also clears the cached
     * position, so the next getGPSInfo falls back to last-known fixes.
     */
    public void enableGPS(boolean bEnable)
    {
        try
        {
            if(bEnable == true)
            {
                if(mGPS != null)
                {
                    mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGPS);
                }
                if(mNetwork != null)
                {
                    mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mNetwork);
                }
            }
            else
            {
                if(mNetwork != null)
                {
                    mLocManager.removeUpdates(mNetwork);
                }
                if(mGPS != null)
                {
                    mLocManager.removeUpdates(mGPS);
                }
                mLocation = null;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Without a live fix, the newer of the two last-known fixes by time is taken and cached.
     * Returns longitude, latitude, bearing, altitude and speed as floats, or null when no fix
     * exists.
     */
    public float[] getGPSInfo()
    {
        Location oGPS, oNetwork;
        
        try
        {
            if(mLocation == null)
            {
                oGPS = null;
                oNetwork = null;
                
                if(mGPS != null)
                {
                    oGPS = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if(mNetwork != null)
                {
                    oNetwork = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                
                if((oGPS != null) && (oNetwork != null))
                {
                    if(oGPS.getTime() > oNetwork.getTime())
                    {
                        mLocation = oGPS;
                    }
                    else
                    {
                        mLocation = oNetwork;
                    }
                }
                else if(oGPS != null)
                {
                    mLocation = oGPS;
                }
                else if(oNetwork != null)
                {
                    mLocation = oNetwork;
                }
                else
                {
                    return null;
                }
            }
            
            return new float[] { (float)mLocation.getLongitude(), (float)mLocation.getLatitude(), (float)mLocation.getBearing(), (float)mLocation.getAltitude(), (float)mLocation.getSpeed() };
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Needs a focused window. An invisible edit box is first parked at the one-pixel spot and made
     * visible, so the keyboard has a view to attach to.
     */
    public void showKeyboard(boolean bShow)
    {
        try
        {
            if(mEditBox.mFocus != null)
            {
                if(mEditBox.getVisibility() == View.INVISIBLE)
                {
                    mEditBox.layout(-1, -1, 0, 0);
                    mEditBox.setVisibility(View.VISIBLE);
                }
                if(bShow == true)
                {
                    mInput.showSoftInput(mEditBox, InputMethodManager.SHOW_FORCED);
                }
                else
                {
                    mInput.hideSoftInputFromWindow(mEditBox.getWindowToken(), 0);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * 0 plays the acknowledge tone, 32 the prompt tone and 48 the error tone for one second; any
     * other value plays the alert tone.
     */
    public void messageBeep(int iBeep)
    {
        try
        {
            switch(iBeep)
            {
                case 0:
                {
                    mBeep.startTone(ToneGenerator.TONE_PROP_ACK);
                    break;
                }
                case 32:
                {
                    mBeep.startTone(ToneGenerator.TONE_PROP_PROMPT);
                    break;
                }
                case 48:
                {
                    mBeep.startTone(ToneGenerator.TONE_SUP_ERROR, 1 * 1000);
                    break;
                }
                default:
                {
                    mBeep.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD);
                    break;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the width and the full ascent-to-descent height for the normal style. The height is
     * not reduced by the 0.75 factor that single-line drawText uses.
     */
    public int[] getTextMetrics(int iSize, int iFont, String sText)
    {
        int[] iReturn = null;
        
        try
        {
            setTypeFace(iFont, Typeface.NORMAL);
            mTextPaint.setTextSize(iSize);
            iReturn = new int[]{(int)mTextPaint.measureText(sText), (int)(mTextPaint.descent() - mTextPaint.ascent())};
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return iReturn;
    }
    
    public byte[] httpReadRequest()
    {
        byte[] pBuffer, pReturn = null;
        BufferedInputStream oStream;
        ByteArrayOutputStream oReturn;
        int iLen;
        
        try
        {
            if(moConn != null)
            {
                // Permitting everything on the thread policy keeps network reads on the calling
                // thread from being rejected.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy); 
                
                pBuffer = new byte[1024];
                oReturn = new ByteArrayOutputStream();
                try
                {
                    oStream = new BufferedInputStream(moConn.getInputStream());
                    // Reads in 1024-byte chunks until the end of the stream.
                    while((iLen = oStream.read(pBuffer)) != -1)
                    {
                        oReturn.write(pBuffer, 0, iLen);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
                finally
                {
                    moConn.disconnect();
                    moConn = null;
                }
                pReturn = oReturn.toByteArray();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return pReturn;
    }
    
    /**
     * Only opens the connection object; the request goes out when httpReadRequest asks for the
     * input stream. A URL whose connection is not HttpsURLConnection fails the cast and returns
     * false.
     */
    public boolean httpSendRequest(String sURL)
    {
        boolean bReturn = true;
        
        try
        {
            URL oURL = new URL(sURL);
            moConn = (HttpsURLConnection)oURL.openConnection();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            bReturn = false;
        }
        
        return bReturn;
    }
    
    /**
     * Starts a scanning activity; its result returns to the activity's onActivityResult with
     * RFClient.REQUEST_SCAN.
     */
    public void onScan()
    {
        try
        {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            mActivity.startActivityForResult(intent, RFClient.REQUEST_SCAN);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void openURL(String sURL)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
            mActivity.startActivity(intent);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * finish runs outside the try block, so the activity closes even when a cleanup step throws.
     */
    public void close()
    {
        try
        {
            showKeyboard(false);
            stopWatchingExternalStorage();
            stopWatchingBattery();
            stopWatchingSignalStrength();
            RFJNI.Clean();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        mActivity.finish();
    }
    
    /**
     * A repeating timer tied to a window index and an event number, and run on the activity's
     * handler.
     */
    public class mTimer implements Runnable
    {
        public int miView;
        public int miEvent;
        public int miTime;
        
        public mTimer(int iView, int iEvent, int iTime)
        {
            try
            {
                miView = iView;
                miEvent = iEvent;
                miTime = iTime;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        public void run()
        {
            try
            {
                // It reposts itself before calling onTimer, so the interval counts from the start
                // of each run, and a killTimer made inside onTimer removes the fresh post and
                // stops the timer.
                mActivity.mHandler.postDelayed(this, miTime);
                RFJNI.onTimer(miView, miEvent);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
