/*
 * Stand-in for the radio (the telephony Phone): there is no modem. It keeps each raw OEM
 * request in the order received, for the host's side to read as the modem would, and
 * answers each one at once.
 */
package com.android.internal.telephony;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class Phone {
    /** The raw OEM requests received, oldest first. */
    public final List<byte[]> oemRequests = new ArrayList<>();

    public void invokeOemRilRequestRaw(byte[] data, Message response) {
        oemRequests.add(data.clone());
        response.sendToTarget();
    }
}
