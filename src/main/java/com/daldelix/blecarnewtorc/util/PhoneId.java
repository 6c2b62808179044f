package com.daldelix.blecarnewtorc.util;

import android.telephony.TelephonyManager;

/**
 * The phone id whose first four digits the gravity and hand-painted screens put into each command.
 */
public class PhoneId {

    /**
     * The device id, or "0000" when it can't be read or doesn't start with four decimal digits, so
     * such a phone sends 0, as the standard control does.
     */
    public static String read(TelephonyManager telephonyManager) {
        String deviceId = null;
        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            // without the phone permission there is no id to read
        }
        if (deviceId == null || !deviceId.matches("\\d{4}.*")) {
            deviceId = "0000";
        }
        return deviceId;
    }
}
