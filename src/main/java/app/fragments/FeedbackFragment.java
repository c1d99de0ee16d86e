/*
 * Collects a feedback message and an email and stores them in Firestore. The send button checks,
 * in order, that both fields are filled, that the email matches the platform email pattern and
 * that the network is up, and only then calls sendFeedback. sendFeedback builds the document in a
 * background task and adds it to the feedbackHighbox collection. On success the form is cleared
 * and the keyboard hidden; on failure a warning is logged. The underlined policy text swaps in the
 * policy screen.
 */
package app.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.AppState;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrelia.danielrosillo.bookmanager.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public class FeedbackFragment extends Fragment {
    private View rootView;
    private Button sendButton;
    private EditText messageInput;
    private TextInputEditText emailInput;
    private TextView policyText;

    private boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void sendFeedback () {
        // runAsync runs this on a background thread, so the field reads and the add call happen
        // off the main thread. The Firestore listeners are given no executor, so they are called
        // back on the main thread, where the views are cleared.
        CompletableFuture.runAsync(
                () -> {
                    try {
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        Map<String, Object> user = new HashMap<>();
                        user.put( "email", this.emailInput.getText().toString());
                        user.put( "message", this.messageInput.getText().toString());
                        // The time is a client value taken when the map is built.
                        user.put( "time", AppState.currentTimestamp());

                        // add stores a new document with a generated id, so each send makes a
                        // separate document, even for identical text.
                        db.collection("feedbackHighbox")
                                .add(user)
                                .addOnSuccessListener(documentReference -> {
                                    this.messageInput.setText("");
                                    this.emailInput.setText("");
                                    // Hides the soft keyboard using the message field's window
                                    // token; requireNonNull throws if the service is missing.
                                    InputMethodManager imm = (InputMethodManager) this.rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    Objects.requireNonNull(imm).hideSoftInputFromWindow(this.messageInput.getWindowToken(), 0);
                                    Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.success_feedback), Toast.LENGTH_SHORT).show();
                                })
                                .addOnFailureListener(e -> Log.w("Constraints", AppState.getCurrentSession().getContext().getString(R.string.error_feedback), e));
                    } catch (Exception e) {
                        // Only catches errors thrown while building and queuing the write; a
                        // failed write shows up later in the failure listener instead.
                        e.printStackTrace();
                    }
        });
    }

    public void setListeners() {
        this.sendButton.setOnClickListener(
                view -> {
                    // If the email field's getText is null, requireNonNull throws instead of
                    // showing a message; an empty field shows fill_form_feedback.
                    if (this.messageInput.getText().toString().isEmpty() || Objects.requireNonNull(this.emailInput.getText()).toString().isEmpty()) {
                        Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.fill_form_feedback) , Toast.LENGTH_SHORT).show();
                    } else if (!this.isValidEmail(this.emailInput.getText().toString())) {
                        Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.correct_email_feedback), Toast.LENGTH_SHORT).show();
                    } else {
                        // With no network nothing is sent or queued, and the user only sees
                        // no_network.
                        if (AppState.isNetworkAvailable(AppState.getCurrentSession().getContext())) {
                            this.sendFeedback();
                        } else {
                            Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        this.policyText.setOnClickListener(
                view -> {
                    PolicyFragment fragment = new PolicyFragment();
                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    transaction.replace(R.id.flcontent, fragment);
                    transaction.commit();
                }
        );
    }

    public void bindViews() {
        this.sendButton = this.rootView.findViewById(R.id.send);
        this.messageInput = this.rootView.findViewById(R.id.textArea_information);
        this.emailInput = this.rootView.findViewById(R.id.email);
        this.policyText = this.rootView.findViewById(R.id.policy);
        // OR-ing in the underline flag keeps the paint's other flags.
        this.policyText.setPaintFlags(this.policyText.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);

        // The looping background animation plays only when the animations setting is on; otherwise
        // the Lottie view stays as the layout defines it.
        if (AppState.getCurrentSession().getSettings().getAnimations()) {
            LottieAnimationView lottieAnimationView = this.rootView.findViewById(R.id.shapes_lottie);
            lottieAnimationView.setAnimation("shapes.json");
            lottieAnimationView.setRepeatCount(ValueAnimator.INFINITE);
            lottieAnimationView.playAnimation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_send_feedback, container, false);
        this.bindViews();
        // setListeners uses the views that bindViews finds, so it must run second.
        this.setListeners();
        return this.rootView;
    }
}
