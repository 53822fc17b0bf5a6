package com.FenviRen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the tests use it, and reads what reached the engine's stand-in.
 */
final class Engine {
    static ActivityController<RFClient> start() {
        return Robolectric.buildActivity(RFClient.class).setup();
    }

    static RFCommon common() {
        return (RFCommon) RuntimeEnvironment.getApplication();
    }

    /** The calls whose name matches sNames (a regular expression) that the stand-in logged since the last look. */
    static List<String> calls(String sNames) {
        List<String> zCalls = new ArrayList<>();
        for (ShadowLog.LogItem oItem : ShadowLog.getLogsForTag("RFJNI")) {
            if (oItem.msg.split(" ")[0].matches(sNames)) zCalls.add(oItem.msg);
        }
        ShadowLog.clear();
        return zCalls;
    }

    static void idle(long iMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(iMillis));
    }
}
