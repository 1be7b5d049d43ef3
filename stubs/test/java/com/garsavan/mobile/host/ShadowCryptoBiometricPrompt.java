// Stand-in for the phone's biometric service (a device): Robolectric's BiometricPrompt shadow plays the
// finger but drops the CryptoObject it was handed. This one keeps it and returns it with a successful
// authentication, as a phone does.
package com.garsavan.mobile.host;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

@Implements(BiometricPrompt.class)
public class ShadowCryptoBiometricPrompt extends ShadowBiometricPrompt {
  @Implementation
  @Override
  protected void authenticate(
      CryptoObject crypto, CancellationSignal cancel, Executor executor, AuthenticationCallback callback) {
    super.authenticate(crypto, cancel, executor, new AuthenticationCallback() {
      @Override
      public void onAuthenticationSucceeded(AuthenticationResult result) {
        // The crypto object returns unchanged; on a phone this success is what unlocks its
        // keystore operation, while keys here never wait for it.
        callback.onAuthenticationSucceeded(new AuthenticationResult(crypto, result.getAuthenticationType()));
      }

      @Override
      public void onAuthenticationFailed() {
        callback.onAuthenticationFailed();
      }

      @Override
      public void onAuthenticationError(int errorCode, CharSequence errString) {
        callback.onAuthenticationError(errorCode, errString);
      }
    });
  }
}
