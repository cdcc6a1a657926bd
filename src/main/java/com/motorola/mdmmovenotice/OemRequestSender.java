/*
 * Packs a one-byte movement status behind a fixed header and sends it to the default phone as a
 * raw OEM RIL request.
 */
package com.motorola.mdmmovenotice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

import java.nio.ByteBuffer;

public class OemRequestSender {

    // Header plus one status byte
    private static final int UNSOL_OEM_DATASIZE = 9;

    // Header for UNSOL form
    private static final byte[] UNSOL_COMMON_DATA = {
        0x00, 0x05, 0x00, 0x21, 0x00, 0x00, 0x00, 0x01
    };

    /**
     * The Handler is bound to the looper of the thread that constructs the sender, so construction
     * needs a Looper thread. Replies come back as what 1 and are only logged.
     */
    private Handler mMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i("MdmMoveNotice", "handling message...");
        }
    };

    public OemRequestSender() {
    }

    private Phone getPhone() {
        Phone myPhone = null;
        try {
            // Any RuntimeException is logged and turned into null, and sendMMStatus then drops the
            // status.
            myPhone = PhoneFactory.getDefaultPhone();
        } catch (RuntimeException e) {
            Log.e("MdmMoveNotice", "Runtime error." + e.getMessage());
        }
        return myPhone;
    }

    public void sendMMStatus(byte mminfo) {
        if (mMsgHandler == null) {
            Log.e("MdmMoveNotice", "Message Handler is not allocated.");
        } else {
            Message msg = mMsgHandler.obtainMessage(1);

            // The header fills positions 0 to 7 and the status byte lands at 8, so buf.array() is
            // exactly the payload.
            ByteBuffer buf = ByteBuffer.allocate(UNSOL_OEM_DATASIZE);

            if ((buf != null) && (msg != null)) {
                buf.put(UNSOL_COMMON_DATA);
                buf.put(mminfo);
                Phone phone = getPhone();
                if (phone != null) {
                    Log.i("MdmMoveNotice", "sending data to oem ril");
                    phone.invokeOemRilRequestRaw(buf.array(), msg);
                }
            }
        }
    }
}
