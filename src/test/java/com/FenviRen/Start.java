package com.FenviRen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: prints its log and writes the content view as drawn to
 * target/screen.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(RFClient.class).setup().visible();

        Bitmap oScreen = Bitmap.createBitmap(RFClient.mViews.getWidth(), RFClient.mViews.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas oCanvas = new Canvas(oScreen);
        oCanvas.drawColor(Color.WHITE);
        RFClient.mViews.draw(oCanvas);
        try (FileOutputStream oOut = new FileOutputStream("target/screen.png")) {
            oScreen.compress(Bitmap.CompressFormat.PNG, 100, oOut);
        }
    }
}
