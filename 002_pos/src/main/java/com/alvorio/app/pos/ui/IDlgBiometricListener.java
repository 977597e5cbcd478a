/*
 * Biometric callback: gets an acquired template and its format, or a verification result.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.lookup.LookupItem;

public interface IDlgBiometricListener {
	void biometricTemplateAcquired(byte[] template, LookupItem templateFormat);
	void biometricVerificationResult(boolean result);
}
