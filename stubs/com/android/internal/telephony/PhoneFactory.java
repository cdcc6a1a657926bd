/*
 * Stand-in for the telephony PhoneFactory: hands out the one radio stand-in.
 */
package com.android.internal.telephony;

public class PhoneFactory {
    private static final Phone sPhone = new Phone();

    public static Phone getDefaultPhone() {
        return sPhone;
    }
}
