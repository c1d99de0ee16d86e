/*
 * Keeps a static list of BackupManager sessions and the index of the current one, which init
 * appends and selects and every other helper reads for its Context, plus helpers for deriving
 * passwords, clipboard, sharing, network checks, timestamps and URL checks. init must run before
 * getCurrentSession or anything that calls it, since get on an empty list throws
 * IndexOutOfBoundsException.
 */
package app.backup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Patterns;

import app.encoding.IdEncoder;
import app.encoding.TokenEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class AppState {

    /**
     * Earlier sessions stay in the list after a new init; only index decides which one is used.
     */
    private static final LinkedList<BackupManager> sessions = new LinkedList<>();
    private static int index;
    /**
     * Set by init from restoreSignIn on the newly added session.
     */
    public static boolean ready = false;

    public static BackupManager getCurrentSession() {
        return sessions.get(index);
    }

    /**
     * The entry type chooses the encoder; every branch derives its inputs from the master string
     * and the entry's question only.
     */
    public static String generatePassword(final String master, final PasswordEntry current) {

        String password;

        if (current.getType() == 1) {
            // Sums of char codes multiplied: master "ab" (97+98=195) and question "c" (99) give a
            // seed of 19305; large products wrap around in int.
            final int seed = master.chars().sum() * current.getQuestion().chars().sum();
            final int hash = master.hashCode() * current.getQuestion().hashCode();

            TokenEncoder encoder = new TokenEncoder(seed, hash);
            password = encoder.encodeSeed();

        } else if (current.getType() == 2) {

            int salt = master.chars().sum() * current.getQuestion().chars().sum();
            // Unlike the other branches, the two hash codes are added rather than multiplied, and
            // encode receives their sum plus salt.
            int secret = master.hashCode() + current.getQuestion().hashCode();

            final IdEncoder encoder = new IdEncoder(secret, salt);

            password = encoder.encode(secret + salt);

        } else {

            final int seed = master.chars().sum() * current.getQuestion().chars().sum();
            final int hash = master.hashCode() * current.getQuestion().hashCode();
            TokenEncoder encoder = new TokenEncoder(seed, hash);
            password = encoder.encodePair(master, current.getQuestion());

        }

        return password;

    }

    public static void copyToClipboard(final String text) {
        ClipboardManager clipboard = (ClipboardManager) getCurrentSession().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);

    }

    /**
     * True if any network reports Wi-Fi, cellular or Ethernet transport; it does not check that
     * the network reaches the internet.
     */
    public static boolean isNetworkAvailable(final Context context) {

        boolean networkStatus = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        for (Network network : Objects.requireNonNull(connectivityManager).getAllNetworks()) {

            NetworkCapabilities networkCapability = connectivityManager.getNetworkCapabilities(network);

            if (networkCapability != null) {
                if ((networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) || (networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) || (networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    networkStatus = true;
                }
            }
        }

        return networkStatus;


    }

    public static void init(final Context context) {
        // Reading size before add makes index point at the session added on the next line: with
        // two sessions already present, index becomes 2.
        index = sessions.size();
        sessions.add(new BackupManager(context));
        ready = getCurrentSession().restoreSignIn();
    }


    public static void shareText(final String text) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        getCurrentSession().getContext().startActivity(Intent.createChooser(sendIntent, "Sharing Password from Highbox"));

    }


    public static boolean hasSessions() {
        return !sessions.isEmpty();
    }


    public static String currentTimestamp() {

        // Cutting to whole seconds and multiplying back drops the milliseconds, e.g. 1500 ms
        // becomes 1000 ms; formatting uses the device's default time zone and locale.
        long timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        return simpleDate.format(new Date(timestamp * 1000));

    }

    public static boolean isValidUrl(final String domain) {

        // matches() requires the whole string to be a web URL, not just contain one.
        return Patterns.WEB_URL.matcher(domain).matches();

    }

    public static String getAppVersion() {
        return "Highbox 4.20.25.14";
    }
}
