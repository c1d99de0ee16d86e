// Stands in for Google Play services on the device: the Google account picker / sign-in activity,
// the OAuth token service behind GoogleAuthUtil, the Play services availability check and sign-out.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Arrays;
import java.util.HashSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class GoogleAccounts {
  private GoogleAccounts() {}

  /**
   * Does what Google's account picker does for the app: saves the signed-in account where
   * GoogleSignIn.getLastSignedInAccount reads it, adds a "com.google" account to the AccountManager
   * and returns the result Intent of the sign-in activity (for GoogleSignIn.getSignedInAccountFromIntent).
   */
  public static Intent signIn(Context context, String name, String email) {
    Context app = context.getApplicationContext();
    String id = "" + Math.abs((long) email.hashCode());
    String[] parts = name.split(" ", 2);
    GoogleSignInAccount account = GoogleSignInAccount.zaa(id, null, email, name, parts[0], parts.length > 1 ? parts[1] : null,
        null, System.currentTimeMillis() / 1000 + 3600, id, new HashSet<>(Arrays.asList(new Scope("profile"), new Scope("email"))));
    Storage.getInstance(app).saveDefaultGoogleSignInAccount(account,
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
    Account device = new Account(email, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
    if (!Arrays.asList(AccountManager.get(app).getAccountsByType(device.type)).contains(device)) shadowOf(AccountManager.get(app)).addAccount(device);
    return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
  }

  /** The result Intent of the account chooser (GoogleAccountCredential.newChooseAccountIntent) picking this account. */
  public static Intent chooseAccount(String email) {
    return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(AccountManager.KEY_ACCOUNT_TYPE, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
  }

  /** The OAuth access token handed out for an account name. */
  public static String token(String accountName) { return "host-token." + accountName; }

  @Implements(GoogleApiAvailability.class)
  public static class PlayServices {
    /**
     * This always answers SUCCESS, whatever the device; the real GoogleApiAvailability checks the
     * installed Play services and can answer codes such as SERVICE_MISSING.
     */
    @Implementation protected int isGooglePlayServicesAvailable(Context c) { return ConnectionResult.SUCCESS; }
    @Implementation protected int isGooglePlayServicesAvailable(Context c, int minVersion) { return ConnectionResult.SUCCESS; }
  }

  @Implements(GoogleAuthUtil.class)
  public static class Tokens {
    /**
     * Hands out a fixed token built from the account name, with no network call and no exception;
     * the real GoogleAuthUtil.getToken asks Google's servers and can throw IOException or
     * GoogleAuthException.
     */
    @Implementation protected static String getToken(Context c, String accountName, String scope) { return token(accountName); }
    @Implementation protected static String getToken(Context c, Account account, String scope) { return token(account.name); }
    /**
     * Empty, so nothing is invalidated; the real clearToken removes the token from the device's
     * token cache.
     */
    @Implementation protected static void clearToken(Context c, String token) {}
  }

  /** One sign-in store per Robolectric application, so no account leaks from one test into the next. */
  @Implements(Storage.class)
  public static class SignInStore {
    private static Context app;
    private static Storage store;

    @Implementation protected static synchronized Storage getInstance(Context c) {
      if (c.getApplicationContext() != app) {
        app = c.getApplicationContext();
        store = ReflectionHelpers.callConstructor(Storage.class, ClassParameter.from(Context.class, app));
      }
      return store;
    }
  }

  @Implements(GoogleSignIn.class)
  public static class SignIn {
    @Implementation protected static GoogleSignInAccount getLastSignedInAccount(Context c) {
      return Storage.getInstance(c).getSavedDefaultGoogleSignInAccount();
    }
  }

  @Implements(GoogleSignInClient.class)
  public static class SignInClient {
    @RealObject private GoogleSignInClient real;

    @Implementation protected Task<Void> signOut() {
      Storage.getInstance(real.getApplicationContext()).clear();
      return Tasks.forResult(null);
    }
  }
}
