/*
 * Launches RFClient visible and checks the wiring startup leaves behind. RFCommon holds the
 * activity, the root RFClient.mViews has index -1 and is the first child of the content view, the
 * edit box belongs to the root, and the camera view, handler and message loop exist. The first
 * engine window is the root's child at position 1 with index 0; it fills the client area and has
 * already drawn something.
 */
package com.FenviRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchBuildsTheRootAndCallsInitLast() {
        RFClient oClient = Robolectric.buildActivity(RFClient.class).setup().visible().get();
        RFCommon oCommon = Engine.common();

        assertSame(oClient, oCommon.getActivity());
        assertEquals(-1, RFClient.mViews.miIndex);
        assertSame(RFClient.mViews, ((ViewGroup) oClient.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(RFClient.mViews, RFCommon.mEditBox.getParent());
        assertNotNull(RFCommon.mCamera);
        assertNotNull(RFClient.mHandler);
        assertNotNull(RFClient.mMessageLoop);

        RFWindow oWindow = (RFWindow) RFClient.mViews.getChildAt(1);
        assertEquals(0, oWindow.miIndex);
        assertEquals(View.VISIBLE, oWindow.getVisibility());
        assertEquals(oCommon.getClientWidth(), oWindow.getWidth());
        assertEquals(oCommon.getClientHeight(), oWindow.getHeight());
        int[] zPixels = oCommon.getWindowPixels(oWindow, 0, 0, oWindow.getWidth(), oWindow.getHeight());
        assertTrue(Arrays.stream(zPixels).anyMatch(iPixel -> iPixel != 0));
        // Init is the first engine call in the log, so every call made during setup happens before
        // it.
        assertEquals("Init", Engine.calls(".*").get(0));
    }
}
