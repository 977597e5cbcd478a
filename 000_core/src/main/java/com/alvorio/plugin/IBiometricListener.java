package com.alvorio.plugin;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Listener of a biometric device (PlgBiometricBase): enrolment, verification and the device's
 * messages.
 */
public interface IBiometricListener {

    /** Kind of a device message. */
    enum BiometricMsgType {
        Info, Warning, Error
    }

    /** A template was acquired; bioType is an LkSNBiometricType item. */
    void enrolled(PlgBiometricBase sender, byte[] bioTemplate, LookupItem bioType);

    void fingerPresenceChanged(boolean present);

    void messageChanged(BiometricMsgType msgType, String message);

    void operationFailed(String errorMsg);

    /** The verification against the given templates ended. */
    void bioCheckResult(PlgBiometricBase sender, boolean isValid);
}
