/*
 * Robolectric tests of RFCommon's device services: camera capture, barcode scanning, the Bluetooth
 * printer, AES and MD5, HTTPS, date and locale helpers, battery, signal, storage, GPS, beeps, and
 * closing the app. Each test starts RFClient through Engine.start and uses the application object
 * as RFCommon. Engine.calls reads the engine calls logged under the RFJNI tag and clears that log,
 * so each check sees only the calls made since the last one. Broadcast receivers and posted work
 * run on the main looper, so the tests call Engine.idle(0) before reading state that a broadcast
 * changes.
 */
package com.FenviRen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;

import com.FenviRen.Batch.v510.R;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The class-level config installs PictureCamera for every test in this class, not only the camera
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTest.PictureCamera.class)
public class DeviceTest {
    /** Robolectric's camera hands over an empty picture: this one hands over a JPEG of the test's. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Static, because the test fills it before the capture starts and the shadow has no other
         * link to the test. The value then stays set for later tests.
         */
        static byte[] mJpeg;
        /**
         * Robolectric injects the real Camera this shadow belongs to, so the callback receives the
         * same object as on a device.
         */
        @RealObject Camera mReal;

        /**
         * Skips the shutter and raw callbacks and calls the JPEG callback at once, on the caller's
         * thread.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback oShutter, Camera.PictureCallback oRaw, Camera.PictureCallback oJpeg) {
            oJpeg.onPictureTaken(mJpeg, mReal);
        }
    }

    /**
     * The activity from setUp; tests use it to click buttons and inspect started intents.
     */
    private RFClient mClient;
    /**
     * The application object seen as RFCommon; it is the same instance in every test.
     */
    private RFCommon mCommon;

    @Before
    public void setUp() {
        // The camera info must be registered before the activity starts. Its orientation of 90 is
        // why the captured picture comes back turned, so a 90×60 source gives a 12×18 result.
        Camera.CameraInfo oInfo = new Camera.CameraInfo();
        oInfo.orientation = 90;
        ShadowCamera.addCameraInfo(0, oInfo);
        // setup() takes the activity through create, start and resume; get() returns the instance.
        mClient = Engine.start().get();
        mCommon = Engine.common();
    }

    /**
     * Shorthand for system services of the Robolectric application, which the shadow calls then
     * configure.
     */
    private static Object service(String sName) {
        return RuntimeEnvironment.getApplication().getSystemService(sName);
    }

    /**
     * The click is queued on RFClient's handler instead of performed now, so it runs only while
     * takePicture is already waiting. The button decides the result: capture returns PNG bytes,
     * cancel returns null.
     */
    private byte[] takePicture(int iButton) {
        RFClient.mHandler.post(() -> mClient.findViewById(iButton).performClick());
        return mCommon.takePicture(20, 20, 5);
    }

    @Test
    public void cameraCapturesDownsampledAndTurnedOrCancels() {
        // A 90×60 picture whose left half (x below 45) is red and right half is blue, so the
        // output shows both the turn and the downsampling.
        int[] zPixels = new int[90 * 60];
        for (int i = 0; i < zPixels.length; i++) zPixels[i] = i % 90 < 45 ? Color.RED : Color.BLUE;
        Bitmap oPicture = Bitmap.createBitmap(zPixels, 90, 60, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream oJpeg = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG artefacts small enough for the colour thresholds of 200 below.
        oPicture.compress(Bitmap.CompressFormat.JPEG, 100, oJpeg);
        PictureCamera.mJpeg = oJpeg.toByteArray();

        byte[] zPng = takePicture(R.id.button_capture);
        Bitmap oResult = BitmapFactory.decodeByteArray(zPng, 0, zPng.length);
        // The turned picture is 60×90, and 12×18 is a fifth of each side.
        assertArrayEquals(new int[] { 12, 18 }, new int[] { oResult.getWidth(), oResult.getHeight() });
        // After the turn, the red left half sits in the upper rows (y 2) and the blue right half
        // in the lower rows (y 15).
        assertTrue(Color.red(oResult.getPixel(6, 2)) > 200);
        assertTrue(Color.blue(oResult.getPixel(6, 15)) > 200);
        // Once the capture ends, the content view's first child is the engine's root view again.
        assertEquals(RFClient.mViews, ((android.view.ViewGroup) mClient.findViewById(android.R.id.content)).getChildAt(0));

        assertNull(takePicture(R.id.button_cancel));
    }

    @Test
    public void scanResultReachesTheEngineUnlessCancelled() {
        // onScan starts the scanner activity for a result with request code 0. No engine call
        // happens until a result comes back.
        mCommon.onScan();
        ShadowActivity.IntentForResult oStarted = shadowOf(mClient).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", oStarted.intent.getAction());
        assertEquals(0, oStarted.requestCode);

        // A cancelled result reaches no engine call, so only the OK result below is logged.
        shadowOf(mClient).receiveResult(oStarted.intent, Activity.RESULT_CANCELED, null);
        // The text in the SCAN_RESULT extra is passed unchanged to RFJNI.onScan.
        shadowOf(mClient).receiveResult(oStarted.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertEquals(Collections.singletonList("onScan 4006381333931"), Engine.calls("onScan"));
    }

    @Test
    public void bluetoothPrinterAnswersAndPrints() throws Exception {
        BluetoothAdapter oAdapter = BluetoothAdapter.getDefaultAdapter();
        // setBTDevice reports failures as message strings. Each check runs in order: adapter
        // enabled, then any bonded device, then a bonded device with the requested name.
        assertEquals("Bluetooth not enabled", mCommon.setBTDevice("Printer"));
        shadowOf(oAdapter).setEnabled(true);
        assertEquals("No paired bluetooth devices available", mCommon.setBTDevice("Printer"));
        BluetoothDevice oDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(oDevice).setName("Printer");
        shadowOf(oAdapter).setBondedDevices(Collections.singleton(oDevice));
        // The mismatch message includes the name that was asked for.
        assertEquals("No paired bluetooth device named Other", mCommon.setBTDevice("Other"));
        // An empty string means a bonded device with that name was found and connected.
        assertEquals("", mCommon.setBTDevice("Printer"));

        mCommon.sendBTDevice("hi".getBytes());
        // mSocket is a private static field, hence the reflection and get(null). It is read to
        // reach the socket the shadow opened.
        Field oSocket = RFCommon.class.getDeclaredField("mSocket");
        oSocket.setAccessible(true);
        byte[] zSent = new byte[2];
        // The shadow's output sink holds exactly the bytes sendBTDevice wrote, here the 2 bytes of
        // "hi".
        shadowOf((BluetoothSocket) oSocket.get(null)).getOutputStreamSink().read(zSent);
        assertEquals("hi", new String(zSent));
        mCommon.closeBTDevice();
        // closeBTDevice clears the static socket, so a later send would need a new setBTDevice.
        assertNull(oSocket.get(null));
    }

    @Test
    public void cryptoDecryptsAndHashes() throws Exception {
        byte[] zKey = "0123456789abcdef".getBytes();
        Cipher oCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The test encrypts with AES in CBC mode, PKCS5 padding and a 16-byte zero IV. The round
        // trip below passes only if decryptAES decrypts with the same settings.
        oCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(zKey, "AES"), new IvParameterSpec(new byte[16]));
        byte[] zData = oCipher.doFinal("secret text".getBytes());

        assertEquals("secret text", new String(mCommon.decryptAES(zData, zKey)));
        // A wrong key makes decryptAES return null instead of throwing.
        assertNull(mCommon.decryptAES(zData, "fedcba9876543210".getBytes()));
        // %032x keeps leading zeros so the digest prints as 32 hex digits. The expected value is
        // the well-known MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", String.format("%032x", new java.math.BigInteger(1, mCommon.getMD5Hash("abc".getBytes()))));
    }

    @Test
    public void httpsReadsTheBodyFromTheServer() throws Exception {
        KeyStore oStore = KeyStore.getInstance("PKCS12");
        // The server's key and certificate come from a test resource.
        oStore.load(getClass().getResourceAsStream("/server.p12"), "secret".toCharArray());
        KeyManagerFactory oKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        oKeys.init(oStore, "secret".toCharArray());
        TrustManagerFactory oTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is used as the trust store, so clients trust the server's own
        // certificate.
        oTrust.init(oStore);
        SSLContext oContext = SSLContext.getInstance("TLS");
        oContext.init(oKeys.getKeyManagers(), oTrust.getTrustManagers(), null);
        // httpSendRequest opens its connection through HttpsURLConnection, so this default socket
        // factory makes it accept the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(oContext.getSocketFactory());

        // Port 0 lets the system choose a free port; the port is read back from getAddress().
        HttpsServer oServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        oServer.setHttpsConfigurator(new HttpsConfigurator(oContext));
        oServer.createContext("/", oExchange -> {
            // The declared length of 5 matches the 5-byte body "hello".
            oExchange.sendResponseHeaders(200, 5);
            oExchange.getResponseBody().write("hello".getBytes());
            oExchange.close();
        });
        oServer.start();
        try {
            // With no request made yet, httpReadRequest has no body and returns null.
            assertNull(mCommon.httpReadRequest());
            // A plain http URL to this TLS-only server gives false rather than an exception.
            assertFalse(mCommon.httpSendRequest("http://127.0.0.1:" + oServer.getAddress().getPort() + "/"));
            assertFalse(mCommon.httpSendRequest("not a url"));
            // Success returns true, and the body is kept for the following httpReadRequest.
            assertTrue(mCommon.httpSendRequest("https://127.0.0.1:" + oServer.getAddress().getPort() + "/"));
            assertEquals("hello", new String(mCommon.httpReadRequest()));
        } finally {
            // Runs in finally, so the server and its port are released even when an assertion
            // fails.
            oServer.stop(0);
        }
    }

    @Test
    public void datesFormatAndParseInTheLocale() {
        // formatDateTime takes the year counted from 1900 and a zero-based month, so 126 and 11
        // give 2026-12.
        assertEquals("2026-12-17 13:05:09", mCommon.formatDateTime("yyyy-MM-dd HH:mm:ss", 126, 11, 17, 13, 5, 9));
        // Here the year is the full year but the month is still zero-based. 17 Dec 2026 is a
        // Thursday, which is 5 in Calendar's numbering starting from Sunday = 1.
        assertEquals(5, mCommon.getDayOfWeek(2026, 11, 17));
        // parseDate reads the short date-and-time form of the default locale. It returns a
        // one-based month, so "12/17/26" gives {2026, 12, 17}.
        assertArrayEquals(new int[] { 2026, 12, 17, 13, 5, 9 }, mCommon.parseDate("12/17/26, 1:05:09 PM"));
        // A missing time part defaults to 0:00:00.
        assertArrayEquals(new int[] { 2026, 12, 17, 0, 0, 0 }, mCommon.parseDate("12/17/26"));
        // A missing date part defaults to 1970-01-01.
        assertArrayEquals(new int[] { 1970, 1, 1, 13, 5, 9 }, mCommon.parseDate("1:05:09 PM"));
        // Text in neither form gives null.
        assertNull(mCommon.parseDate("today"));

        // Each code must give exactly the string at the same position in Robolectric's default
        // English locale. 99 is not handled and gives an empty string.
        int[] zTypes = { 3, 14, 15, 29, 30, 31, 32, 4099, 40, 41, 42, 48, 49, 55, 56, 67, 68, 79, 99 };
        String[] zInfo = { "English", ".", ",", "/", ":", "M/d/yy", "MMMM d, y", "h:mm:ss a", "AM", "PM", "Monday", "Sunday", "Mon", "Sun",
                "January", "December", "Jan", "Dec", "" };
        for (int i = 0; i < zTypes.length; i++) assertEquals(zInfo[i], mCommon.getLocaleInfo(zTypes[i]));

        TimeZone oZone = TimeZone.getDefault();
        // The default zone changes for the whole JVM; getUtcOffset returns minutes, so +05:30
        // gives 330. The old zone is put back afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        assertEquals(330, mCommon.getUtcOffset());
        TimeZone.setDefault(oZone);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void deviceStatusFollowsTheDevice() {
        Context oContext = RuntimeEnvironment.getApplication();
        // The percentage is level/scale×100, so 50 of 200 gives 25.
        oContext.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra("level", 50).putExtra("scale", 200));
        // The broadcast reaches the receiver only when the main looper runs.
        Engine.idle(0);
        assertEquals(25, mCommon.getBatteryPct());
        assertTrue(mCommon.isBatteryCharging());
        // A battery broadcast without level or scale makes getBatteryPct report -1.
        oContext.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN));
        Engine.idle(0);
        assertEquals(-1, mCommon.getBatteryPct());

        // A signal made of one GSM cell at an RSSI of -95 dBm, which getSignalPct turns into 75.
        shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-95).build())).build());
        assertEquals(75, mCommon.getSignalPct());

        assertTrue(mCommon.isInRange());
        // With no active network, isInRange is false.
        shadowOf((android.net.ConnectivityManager) service(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(mCommon.isInRange());

        android.util.DisplayMetrics oMetrics = oContext.getResources().getDisplayMetrics();
        // Client size and DPI come directly from the display metrics.
        assertArrayEquals(new int[] { oMetrics.widthPixels, oMetrics.heightPixels, (int) oMetrics.xdpi, (int) oMetrics.ydpi },
                new int[] { mCommon.getClientWidth(), mCommon.getClientHeight(), mCommon.getDPIX(), mCommon.getDPIY() });
        assertEquals(1.5f, mCommon.getScale(), 0);

        // getDeviceId_2 returns the secure ANDROID_ID setting as stored.
        Settings.Secure.putString(oContext.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", mCommon.getDeviceId_2());
        // getDeviceName reads the Bluetooth adapter's name.
        BluetoothAdapter.getDefaultAdapter().setName("Scanner");
        assertEquals("Scanner", mCommon.getDeviceName());

        assertEquals(oContext.getFilesDir().getAbsolutePath(), mCommon.getIntDir());
        // The storage state is set before the broadcast, because the receiver reads it when the
        // broadcast arrives.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri oStorage = Uri.fromFile(Environment.getExternalStorageDirectory());
        oContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, oStorage));
        Engine.idle(0);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), mCommon.getExtDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        oContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, oStorage));
        Engine.idle(0);
        // Once the media is removed, getExtDir falls back to the internal files directory.
        assertEquals(mCommon.getIntDir(), mCommon.getExtDir());
    }

    @Test
    public void gpsGivesTheNewestFix() {
        LocationManager oManager = (LocationManager) service(Context.LOCATION_SERVICE);
        // both providers on when the app starts
        shadowOf(oManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // onCreate is called again, after the provider change, so it registers against both
        // enabled providers.
        mCommon.onCreate();
        mCommon.enableGPS(false);
        // With GPS off and no last-known location, there is nothing to report.
        assertNull(mCommon.getGPSInfo());

        Location oOld = new Location(LocationManager.GPS_PROVIDER), oNew = new Location(LocationManager.NETWORK_PROVIDER);
        oOld.setTime(1000);
        oNew.setTime(2000);
        oNew.setLongitude(8.5);
        shadowOf(oManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, oOld);
        shadowOf(oManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, oNew);
        // With GPS off, getGPSInfo uses the last-known location with the newest time (2000 beats
        // 1000), so the network location's longitude 8.5 is read from index 0.
        assertEquals(8.5f, mCommon.getGPSInfo()[0], 0);

        // Turning GPS on registers a listener, and simulated locations reach it through the main
        // looper.
        mCommon.enableGPS(true);
        Location oFix = new Location(LocationManager.GPS_PROVIDER);
        oFix.setLongitude(1);
        oFix.setLatitude(2);
        oFix.setBearing(3);
        oFix.setAltitude(4);
        oFix.setSpeed(5);
        shadowOf(oManager).simulateLocation(oFix);
        Engine.idle(0);
        // The result is ordered longitude, latitude, bearing, altitude, speed.
        assertArrayEquals(new float[] { 1, 2, 3, 4, 5 }, mCommon.getGPSInfo(), 0);

        mCommon.enableGPS(false);
        // Turning GPS off removes every listener, and getGPSInfo goes back to the newest
        // last-known location.
        assertTrue(shadowOf(oManager).getRequestLocationUpdateListeners().isEmpty());
        assertEquals(8.5f, mCommon.getGPSInfo()[0], 0);
    }

    @Test
    public void beepsPlayTheirTones() {
        // Each beep code maps to one tone: 0 to ACK, 32 to PROMPT, 48 to SUP_ERROR, and 7 to tone
        // type 93.
        for (int iBeep : new int[] { 0, 32, 48, 7 }) mCommon.messageBeep(iBeep);
        int[] zTypes = ShadowToneGenerator.getPlayedTones().stream().mapToInt(ShadowToneGenerator.Tone::type).toArray();
        assertArrayEquals(new int[] { ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_PROMPT, ToneGenerator.TONE_SUP_ERROR, 93 }, zTypes);
        // The third tone, for code 48, plays for 1000 ms.
        assertEquals(1000, ShadowToneGenerator.getPlayedTones().get(2).duration().toMillis());
    }

    @Test
    public void openUrlAndCloseReachTheSystem() {
        // openURL starts an ACTION_VIEW activity with the URL unchanged as its data.
        mCommon.openURL("https://example.org/");
        Intent oStarted = shadowOf(mClient).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, oStarted.getAction());
        assertEquals("https://example.org/", oStarted.getDataString());

        mCommon.setFocus(RFClient.mViews);
        // The keyboard is shown first, so that close is seen to hide it.
        mCommon.showKeyboard(true);
        // close finishes the activity, calls RFJNI.Clean exactly once, and hides the soft
        // keyboard.
        mCommon.close();
        assertTrue(mClient.isFinishing());
        assertEquals(Collections.singletonList("Clean"), Engine.calls("Clean"));
        assertFalse(shadowOf((InputMethodManager) service(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // Level 7 of 100 would read 7 if the battery receiver were still registered. After close,
        // the percentage no longer follows broadcasts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 7).putExtra("scale", 100));
        Engine.idle(0);
        assertTrue(mCommon.getBatteryPct() != 7);
    }
}
