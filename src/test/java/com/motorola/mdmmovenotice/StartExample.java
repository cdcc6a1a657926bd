package com.motorola.mdmmovenotice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.internal.telephony.PhoneFactory;
import com.motorola.sensorhub.SensorHub;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does at boot, with Robolectric as the host
 * (mvn -q test -Dtest=StartExample): prints the app's log and what the radio received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** Serves the sensor hub stand-in as the "sensorhub" system service. */
    static SensorHub installSensorHub(Application app) {
        SensorHub hub = new SensorHub();
        // After this call, getSystemService("sensorhub") on the application returns this hub.
        Shadow.<ShadowContextImpl>extract(app.getBaseContext()).setSystemService("sensorhub", hub);
        return hub;
    }

    /** Broadcasts BOOT_COMPLETED and waits for the receiver's thread. */
    static void boot(Application app) throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only threads that are still alive are listed, and join returns at once for any thread
        // that finishes in the meantime.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The receiver's worker is a thread class nested in BootCompleteReceiver, so its
            // enclosing class identifies it whatever its name.
            if (thread.getClass().getEnclosingClass() == BootCompleteReceiver.class) {
                thread.join();
            }
        }
    }

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        installSensorHub(app);
        boot(app);
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MdmMoveNotice.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Each request is printed in hex with one space between bytes, oldest first.
        for (byte[] request : PhoneFactory.getDefaultPhone().oemRequests) {
            System.out.println("radio request: " + HexFormat.ofDelimiter(" ").formatHex(request));
        }
    }
}
