/*
 * Bridges the sensor hub's movement detection to the radio and to other apps. Raw OEM hook
 * broadcasts from the radio turn the modem movement listener on or off, taking start and end
 * durations from the payload. That listener reports status bytes 0 and 1 back through
 * OemRequestSender. A second broadcast toggles a separate listener that swaps sticky MOTION and
 * STILL intents. Shared state is guarded by the service's monitor, and no status reaches the radio
 * until onStartCommand has created mSender.
 */
package com.motorola.mdmmovenotice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.motorola.sensorhub.SensorHub;

/**
 Service that listens for movement notice requests from the modem (OEM hook messages)
 and reports the device movement state detected by the sensor hub back to the radio.
 */
public class MdmMoveNotice extends Service implements Handler.Callback {
    /**
     * These are initial values only; a start request overwrites both durations before
     * setEnabled(true) registers the listener.
     */
    final private int START_DURATION = 2;
    final private int END_DURATION = 45;

    final private int START_MM_MESSAGE = 0x1B0001;    // message to start movement notice
    final private int STOP_MM_MESSAGE  = 0x1B0002;   // message to stop movement notice

    private final IBinder mBinder = new LocalBinder();
    private boolean mEnabled = false;
    private int mStartDuration = START_DURATION;
    private int mEndDuration = END_DURATION;
    private SensorHub mSensorHub;
    /**
     * Keeps smart-rule start and stop requests from registering or unregistering
     * mMovementListenerDataConnection twice.
     */
    private boolean mDataServiceRegistered = false;
    private int mLastBackgroundDataValue = -1;
    private OemRequestSender mSender = null;
    private MdmMoveNoticeBroadcastReceiver mBroadcastReceiver = null;
    private Intent mMotionIntent;
    private Intent mStillIntent;

    volatile boolean mWaitingForStartCommand;

    public class LocalBinder extends Binder { }

    /**
    * Constructor for MdmMoveNotice
    */
    public MdmMoveNotice() {
        // Nothing to do
    }

    /**
    * Initialization of the MdmMoveNotice Service
    */
    @Override
    public void onCreate() {
        super.onCreate();
        // Flag ourselves as waiting until onStartCommand is called; the delayed
        // handler below restarts the service if that has not happened yet
        mWaitingForStartCommand = true;

        Log.i("MdmMoveNotice", "onCreate");
        // This may be null. setEnabled and the receiver check for that, and onDestroy relies on
        // mDataServiceRegistered, which can only become true when a hub is present.
        mSensorHub = (SensorHub)getSystemService("sensorhub");
        mBroadcastReceiver = new MdmMoveNoticeBroadcastReceiver();

        mMotionIntent = new Intent("com.motorola.intent.action.MOTION");
        mStillIntent = new Intent("com.motorola.intent.action.STILL");

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.android.intent.action.ACTION_UNSOL_OEM_HOOK_RAW");
        intentFilter.addAction("com.motorola.contextual.Motion");
        this.registerReceiver(mBroadcastReceiver, intentFilter);
        Log.i("MdmMoveNotice", "mSensorHub = " + mSensorHub);

        // After a delay, if no start command has arrived yet, enable the
        // component and start the service explicitly
        Handler delayedHandler = new Handler(this);
        // handleMessage treats only what 0 as the restart check, which runs about one second after
        // onCreate.
        delayedHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for any other what value lets the Handler fall back to its own
        // handleMessage.
        boolean isStartMessage = msg.what == 0;
        if (isStartMessage && mWaitingForStartCommand) {
            Context context = getApplicationContext();

            // Start the service
            context.getPackageManager().setComponentEnabledSetting(new
                         ComponentName("com.motorola.mdmmovenotice",
                         "com.motorola.mdmmovenotice.MdmMoveNotice"),
                         PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                         PackageManager.DONT_KILL_APP);

            Intent mdmNoticeIntent = new Intent(context, MdmMoveNotice.class);
            // On an already created service this only delivers onStartCommand, which clears
            // mWaitingForStartCommand.
            context.startService(mdmNoticeIntent);
        }
        return isStartMessage;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service has been started, so the delayed restart is no longer needed
        mWaitingForStartCommand = false;

        if (mSender == null) {
            mSender = new OemRequestSender();
        }

        // Status byte 2 goes out on every start command, after mSender exists, so it is not
        // dropped.
        sendMMStatus((byte)2);
        return START_STICKY;
    }

    /**
    * Cleanup routine to release the resources
    */
    @Override
    public void onDestroy() {
        // mSender is cleared last, so sendMMStatus drops any status sent after destruction.
        setEnabled(false);
        if (mDataServiceRegistered) {
            mSensorHub.unregisterMovementListener(mMovementListenerDataConnection);
        }
        unregisterReceiver(mBroadcastReceiver);
        mSender = null;
    super.onDestroy();
    }

    /**
    * Returns the local binder for this service
    * @param intent see android.content.Intent
    */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Does nothing if the state already matches or there is no hub. A failed registration returns
     * early and leaves mEnabled false, so the next start request retries.
     */
    public void setEnabled(boolean enable) {
        synchronized (this) {
            if (mEnabled != enable && mSensorHub != null) {
                if (enable) {
                     Log.i("MdmMoveNotice", "registerMovementListener - " + mStartDuration + "," + mEndDuration);
                    if (!mSensorHub.registerMovementListener(mMovementListener, mStartDuration, mEndDuration)) {
                        return;
                    }
                } else {
                    mSensorHub.unregisterMovementListener(mMovementListener);
                }
                mEnabled = enable;
            }
        }
    }

    public void sendMMStatus(byte mminfo) {
        synchronized (this) {
            if (mSender != null) {
                mSender.sendMMStatus(mminfo);
            }
        }
    }


    /* Sensor hub callback
    */
    SensorHub.MovementListener mMovementListener = new SensorHub.MovementListener() {
        @Override
        public void onStartMovement() {
            Log.d("MdmMoveNotice", "onStartMovement! - LTE");
            sendMMStatus((byte)0);
        }


        @Override
        public void onEndMovement() {
            // Any nonzero value suppresses the end report, while start reports from
            // mMovementListener are always sent.
            if (SystemProperties.getInt("persist.radio.lte.mm.disable", 0) == 0) {
                Log.d("MdmMoveNotice", "onEndMovement! - LTE");
                sendMMStatus((byte)1);
            } else {
                Log.i("MdmMoveNotice", "system property set - do not send onEndMovement!");
            }
        }
    };

    public class MdmMoveNoticeBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null && mSensorHub != null) {

                if (action.equals("com.motorola.android.intent.action.ACTION_UNSOL_OEM_HOOK_RAW")) {
                    Log.d("MdmMoveNotice", "Broadcast Intent received");
                    synchronized (MdmMoveNotice.this) {
                        byte[] rawBytes = intent.getByteArrayExtra("data");

                        int messageID = 0;

                        if ((rawBytes != null) && (rawBytes.length >= 4)) {
                            // Worked example: payload bytes 00 1B 00 01 give 0x001B0001, which
                            // matches START_MM_MESSAGE. Masking with 0xFF keeps a byte such as
                            // 0x80 from sign-extending into the upper bits. A null payload, or one
                            // shorter than four bytes, leaves messageID at 0, which matches
                            // neither request.
                            messageID = (0xFF & rawBytes[0]) << 24 |
                                    (0xFF & rawBytes[1]) << 16 |
                                    (0xFF & rawBytes[2]) << 8 |
                                    (0xFF & rawBytes[3]);
                        }
                        // A start request is ignored while the listener is enabled, and a stop
                        // request acts only while it is. A start payload shorter than ten bytes
                        // does nothing.
                        if ((messageID == START_MM_MESSAGE) && (mEnabled == false)) {
                            // durations are in bytes 8 and 9 of the payload
                            if (rawBytes.length >= 10) {
                                // Masking reads each duration as 0 to 255, so a byte of 0xF0 gives
                                // 240 rather than -16.
                                mStartDuration = rawBytes[8] & 0xFF;
                                mEndDuration = rawBytes[9] & 0xFF;
                                // LTE rule
                                if (SystemProperties.getInt("persist.radio.lte.mm.disable", 0) == 1) {
                                    Log.i("MdmMoveNotice", "system property set - sending onStartMovement!");
                                    sendMMStatus((byte)0);
                                } else {
                                    setEnabled(true);
                                }
                            }
                        } else if ((messageID == STOP_MM_MESSAGE) && mEnabled) {
                            setEnabled(false);
                        }
                    }
                }
                if (action.equals("com.motorola.contextual.Motion")) {
                    synchronized (MdmMoveNotice.this) {
                        String sensorStatus = intent.getStringExtra("com.motorola.contextual.PUBLISH");
                        if (sensorStatus!=null) {
                            if (sensorStatus.equals("start")) {
                                // data rule
                                if (!mDataServiceRegistered) {
                                    Log.d("MdmMoveNotice", "Registering - for smart rule");
                                    // This path uses fixed durations 2 and 120, not the
                                    // modem-supplied ones. The flag is set only on success, so a
                                    // failed start can be retried.
                                    if (mSensorHub.registerMovementListener(mMovementListenerDataConnection, 2, 120)) {
                                        mDataServiceRegistered = true;
                                    }
                                }
                            } else if (sensorStatus.equals("stop")) {
                                if (mDataServiceRegistered) {
                                    Log.d("MdmMoveNotice", "Unregistering - for smart rule");
                                    mSensorHub.unregisterMovementListener(mMovementListenerDataConnection);
                                    mDataServiceRegistered = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    SensorHub.MovementListener mMovementListenerDataConnection = new SensorHub.MovementListener() {
        @Override
        public void onStartMovement() {
            Log.d("MdmMoveNotice", "onStartMovement! - rule");
            // The opposite sticky intent is removed first, so at most one of MOTION and STILL
            // stays sticky for late receivers.
            removeStickyBroadcast(mStillIntent);
            sendStickyBroadcast(mMotionIntent);
        }


        @Override
        public void onEndMovement() {
            Log.d("MdmMoveNotice", "onEndMovement! - rule");
            removeStickyBroadcast(mMotionIntent);
            sendStickyBroadcast(mStillIntent);
        }
    };
}
