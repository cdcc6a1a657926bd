/*
 * Enables the MdmMoveNotice service component once boot completes and then starts the service. It
 * does nothing when the boot mode property reads factorycable or bp-tools. The work runs on a
 * newly started thread, so onReceive returns at once.
 */
package com.motorola.mdmmovenotice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.text.TextUtils;

public class BootCompleteReceiver extends BroadcastReceiver {
    public void onReceive(final Context context, final Intent intent) {
        // Do as little as possible in this method... it happens on the
        // main thread and will delay other things coming up
        new Thread() {
            public void run() {

                // Only BOOT_COMPLETED is acted on; a null action or any other action is ignored.
                if (intent.getAction() != null &&
                    intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

                    String bootMode = SystemProperties.get("ro.bootmode", "normal");

                    if(TextUtils.equals("factorycable", bootMode)  ||
                       TextUtils.equals("bp-tools", bootMode)){

                    } else {
                        // The component is enabled before startService, because a disabled service
                        // cannot be started. DONT_KILL_APP keeps the running process alive across
                        // the state change.
                        context.getPackageManager().setComponentEnabledSetting(new
                                ComponentName("com.motorola.mdmmovenotice",
                                "com.motorola.mdmmovenotice.MdmMoveNotice"),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);

                        Intent mdmNoticeIntent = new Intent(context, MdmMoveNotice.class);
                        context.startService(mdmNoticeIntent);
                    }
                }
            }
        }.start();
    }
}
