/*
 * Drives the feedback form inside Main through Robolectric. Each test signs in, opens the screen
 * from the drawer, fills the two fields, clicks send and reads the latest toast. The success test
 * polls with await until the email field is empty, then checks the toast, the cleared message and
 * the Firestore collection for the stored pair. The failure test walks through each refusal and
 * ends by checking that nothing was stored. openFeedback sets form, so it must run before field or
 * send.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import app.AppTestBase;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Feedback checked, stored in Firestore, form cleared. */
public class FeedbackFragmentTest extends AppTestBase {
    /**
     * Root view of the fragment shown after the drawer choice; field and send look up children in
     * it, so it is null until openFeedback runs.
     */
    private View form;

    private void openFeedback() {
        signedIn();
        Main main = openMain();
        drawer(main, R.id.sendfeedback);
        form = shown(main).requireView();
    }

    private TextView field(int id) {
        return form.findViewById(id);
    }

    /**
     * Sets both fields, clicks send and idles the main looper so posted work runs. It returns the
     * latest toast's text, which is left over from an earlier call if this send shows no toast.
     */
    private String send(String email, String message) {
        field(R.id.email).setText(email);
        field(R.id.textArea_information).setText(message);
        form.findViewById(R.id.send).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads the whole collection at once through getResult on the query task. A document counts
     * only when both email and message are exactly equal, so the same address with a different
     * message is not a match.
     */
    private static boolean stored(String email, String message) {
        for (QueryDocumentSnapshot d : FirebaseFirestore.getInstance().collection("feedbackHighbox").get().getResult()) {
            if (email.equals(d.get("email")) && message.equals(d.get("message"))) return true;
        }
        return false;
    }

    @Test
    public void feedbackIsStoredAndTheFormCleared() throws Exception {
        openFeedback();
        send("reader@example.com", "Lovely app");
        await(() -> field(R.id.email).getText().length() == 0);
        assertEquals(context.getString(R.string.success_feedback), ShadowToast.getTextOfLatestToast());
        assertEquals("", field(R.id.textArea_information).getText().toString());
        assertTrue(stored("reader@example.com", "Lovely app"));
    }

    @Test
    public void incompleteOrBadFormOrNoNetworkSendsNothing() {
        openFeedback();
        assertEquals(context.getString(R.string.fill_form_feedback), send("", "Unsent"));
        assertEquals(context.getString(R.string.fill_form_feedback), send("reader@example.com", ""));
        assertEquals(context.getString(R.string.correct_email_feedback), send("reader.example.com", "Unsent"));
        // The network is removed only after the field checks, so the earlier refusals are tested
        // with a network present.
        shadowOf(context.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        assertEquals(context.getString(R.string.no_network), send("reader@example.com", "Unsent"));
        // Checks that the last send, which had a well-formed address and a message, stored
        // nothing.
        assertFalse(stored("reader@example.com", "Unsent"));
    }
}
