package com.motorola.mdmmovenotice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.internal.telephony.PhoneFactory;
import com.motorola.sensorhub.SensorHub;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MdmMoveNoticeTest {
    private static final ComponentName SERVICE =
            new ComponentName("com.motorola.mdmmovenotice", "com.motorola.mdmmovenotice.MdmMoveNotice");
    /**
     * The test at 138 shows that this request one byte shorter registers nothing, and the test at
     * 141 expects its last two bytes, 5 and 200, as the listener's durations.
     */
    private static final byte[] START_REQUEST = {0x00, 0x1B, 0x00, 0x01, 0, 0, 0, 0, 5, (byte) 200};
    private static final byte[] STOP_REQUEST = {0x00, 0x1B, 0x00, 0x02};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This list belongs to the single static phone and outlives each test, so setUp has to clear
     * it.
     */
    private final List<byte[]> radio = PhoneFactory.getDefaultPhone().oemRequests;
    private SensorHub hub;

    @Before
    public void setUp() {
        radio.clear();
        // A fresh hub is served as system service "sensorhub" for each test, so listeners left by
        // an earlier test never show up.
        hub = StartExample.installSensorHub(app);
    }

    private static void idle() {
        // Runs only what is already due on the paused main looper; delayed posts wait until
        // idleFor moves the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<MdmMoveNotice> startService() {
        // Flags are 0 and start id is 1; the idle that follows lets whatever the service posted
        // while starting run first.
        ServiceController<MdmMoveNotice> service =
                Robolectric.buildService(MdmMoveNotice.class, new Intent(app, MdmMoveNotice.class)).create().startCommand(0, 1);
        idle();
        return service;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private void modem(byte[] data) {
        send(new Intent("com.motorola.android.intent.action.ACTION_UNSOL_OEM_HOOK_RAW").putExtra("data", data));
    }

    private void rule(String status) {
        send(new Intent("com.motorola.contextual.Motion").putExtra("com.motorola.contextual.PUBLISH", status));
    }

    private SensorHub.MovementListener onlyListener() {
        // Expecting exactly one listener also fails the test if the service registered the same
        // request twice.
        assertEquals(1, hub.listeners.size());
        return hub.listeners.keySet().iterator().next();
    }

    private void assertRadioGot(int... statuses) {
        assertEquals(statuses.length, radio.size());
        for (int i = 0; i < statuses.length; i++) {
            // Each expected status becomes the last byte of a fixed 9-byte request, so
            // assertRadioGot(2, 0) needs exactly two requests, ending in 2 and then 0, in that
            // order.
            assertArrayEquals(new byte[] {0x00, 0x05, 0x00, 0x21, 0x00, 0x00, 0x00, 0x01, (byte) statuses[i]}, radio.get(i));
        }
    }

    private void assertServiceStarted(boolean started) {
        // getNextStartedService removes the intent it returns, so a later call sees only services
        // started after this one.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(started ? SERVICE : null, start == null ? null : start.getComponent());
        // A service counts as started only if it was both started and enabled in the package
        // manager.
        assertEquals(started, app.getPackageManager().getComponentEnabledSetting(SERVICE)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /** Robolectric enables a service that it builds: back to the manifest's state. */
    private void disableService() {
        app.getPackageManager().setComponentEnabledSetting(SERVICE, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    // Boot and start-up

    @Test
    public void bootEnablesAndStartsTheService() throws InterruptedException {
        // StartExample.boot also waits for the receiver's own thread, so the start can be checked
        // at once.
        StartExample.boot(app);
        assertServiceStarted(true);
    }

    @Test
    public void bootInFactoryModesDoesNothing() throws InterruptedException {
        // The second mode replaces the first override, and neither mode may start or enable the
        // service.
        for (String mode : new String[] {"factorycable", "bp-tools"}) {
            ShadowSystemProperties.override("ro.bootmode", mode);
            StartExample.boot(app);
            assertServiceStarted(false);
        }
    }

    @Test
    public void serviceWithoutStartCommandStartsItselfAfterOneSecond() {
        Robolectric.buildService(MdmMoveNotice.class).create();
        disableService();
        // At 999 ms nothing has happened yet; the extra millisecond at 121 reaches the one-second
        // delay, after which the service both starts and enables itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertServiceStarted(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertServiceStarted(true);
    }

    @Test
    public void startedServiceDoesNotStartItselfAgain() {
        startService();
        disableService();
        // Two seconds covers the one-second delay twice, so a pending self-start would have shown
        // up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertServiceStarted(false);
    }

    // Modem requests

    @Test
    public void modemStartRequestRegistersListenerWithItsDurationsAndStopUnregistersIt() {
        startService();
        modem(new byte[] {0x00, 0x1B, 0x00, 0x01, 0, 0, 0, 0, 5});
        assertTrue(hub.listeners.isEmpty());
        modem(START_REQUEST);
        // (byte) 200 is -56 in Java, so expecting 200 shows that the service reads that byte as
        // unsigned.
        assertArrayEquals(new int[] {5, 200}, hub.listeners.get(onlyListener()));
        modem(STOP_REQUEST);
        assertTrue(hub.listeners.isEmpty());
    }

    @Test
    public void movementOfModemListenerReachesRadio() {
        startService();
        modem(START_REQUEST);
        SensorHub.MovementListener listener = onlyListener();
        listener.onStartMovement();
        idle();
        // A start of movement sends two requests, with statuses 2 then 0, and an end of movement
        // sends one, with status 1.
        assertRadioGot(2, 0);
        listener.onEndMovement();
        idle();
        assertRadioGot(2, 0, 1);
        // With this property set to "1", a further end of movement sends nothing more to the
        // radio.
        ShadowSystemProperties.override("persist.radio.lte.mm.disable", "1");
        listener.onEndMovement();
        idle();
        assertRadioGot(2, 0, 1);
    }

    @Test
    public void modemStartRequestWithMovementNoticeDisabledSendsStartAtOnce() {
        // The property is set before the request, so the service skips the listener and sends
        // statuses 2 and 0 straight away.
        ShadowSystemProperties.override("persist.radio.lte.mm.disable", "1");
        startService();
        modem(START_REQUEST);
        assertTrue(hub.listeners.isEmpty());
        assertRadioGot(2, 0);
    }

    @Test
    public void destroyedServiceUnregistersListenerAndReceiver() {
        ServiceController<MdmMoveNotice> service = startService();
        modem(START_REQUEST);
        service.destroy();
        assertTrue(hub.listeners.isEmpty());
        // A second request after destroy registers nothing, which shows that the modem receiver is
        // gone as well.
        modem(START_REQUEST);
        assertTrue(hub.listeners.isEmpty());
    }

    // Contextual motion rule

    @Test
    public void motionRuleBroadcastsMotionAndStill() {
        startService();
        rule("start");
        SensorHub.MovementListener listener = onlyListener();
        // The rule's "start" registers fixed durations of 2 and 120 rather than durations taken
        // from a request.
        assertArrayEquals(new int[] {2, 120}, hub.listeners.get(listener));
        listener.onStartMovement();
        // A null receiver makes registerReceiver return the current sticky broadcast for the
        // filter, so non-null means a sticky MOTION was sent and STILL has not been yet.
        assertNotNull(app.registerReceiver(null, new IntentFilter("com.motorola.intent.action.MOTION")));
        assertNull(app.registerReceiver(null, new IntentFilter("com.motorola.intent.action.STILL")));
        listener.onEndMovement();
        assertNotNull(app.registerReceiver(null, new IntentFilter("com.motorola.intent.action.STILL")));
        rule("stop");
        assertTrue(hub.listeners.isEmpty());
    }
}
