// Stands in for the device's fingerprint sensor: an enrolled strong biometric, and a finger that
// matches or not on the prompt currently shown (Robolectric's ShadowBiometricPrompt session).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public final class FingerprintSensor {
  private FingerprintSensor() {}

  /** Reports a strong biometric as enrolled and usable. */
  public static void enroll(Context context) {
    ShadowBiometricManager m = Shadow.extract(context.getSystemService(BiometricManager.class));
    m.setCanAuthenticate(true);
    m.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  /** True while a prompt waits for a finger. */
  public static boolean prompting() { return ShadowBiometricPrompt.getCurrentPrompt() != null; }

  /** A recognised finger: the prompt ends with onAuthenticationSucceeded. */
  public static void match() { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); settle(); }

  /** An unknown finger: onAuthenticationFailed, and the prompt stays open. */
  public static void mismatch() { ShadowBiometricPrompt.failCurrentSessionOnce(); settle(); }

  /** The user dismisses the prompt: onAuthenticationError(BIOMETRIC_ERROR_USER_CANCELED). */
  public static void cancel() {
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    settle();
  }

  /** Runs the main looper until the app's own callback executor has had time to run. */
  private static void settle() {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(25); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
