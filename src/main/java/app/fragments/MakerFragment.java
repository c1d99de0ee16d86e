/*
 * Builds a derived password live from a name field and a master password field, using one of three
 * encoders chosen by radio buttons, and never stores it. The text watchers and the radio callbacks
 * both recompute generatedText, which the share button, the QR dialog and the stats view all read.
 * As a result it always holds the latest result or an empty string. The static signedIn flag
 * changes the header animation and warning, and it is reset when the fragment is destroyed.
 */
package app.fragments;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.encoding.IdEncoder;
import app.encoding.TokenEncoder;
import app.backup.AppState;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.tools.PasswordStats;
import com.google.android.material.textfield.TextInputEditText;

import net.glxn.qrgen.android.QRCode;

import java.util.Objects;

/**
 * Compose a password from the App without saving it on the Drive account,
 * Use the share button to share it, the copy button for a QR Code or the clear button to clean the inputs.
 */
public class MakerFragment extends Fragment {
    private View rootView;
    private EditText nameInput;
    private TextInputEditText passwordInput;
    private TextView propertiesView, resultView;
    private RadioButton ninjaRadio, defaultRadio, pirateRadio;
    private Button shareButton, copyButton, clearButton;
    /**
     * Static, so it outlives any one instance. It is flipped from outside through toggleSignedIn
     * and read in bindViews, so it must be set before the view is created to have any effect.
     */
    private static boolean signedIn;
    /**
     * Empty means there is no valid input yet; both share and the QR code refuse to act on it.
     */
    private String generatedText = "";

    /**
     * Flips rather than sets, so two calls cancel out; onDestroy relies on this to turn a true
     * flag back to false.
     */
    public static void toggleSignedIn() {
        signedIn = !signedIn;
    }

    /**
     * Returns empty unless both fields hold at least one character, and also when no radio is
     * checked. The seed multiplies the sums of the char codes: password "ab" (97+98=195) and name
     * "c" (99) give 195*99=19305. Seed and key are int products that wrap silently on overflow.
     */
    private String generatePassword() {
        if (Objects.requireNonNull(passwordInput.getText()).toString().length() >= 1 && nameInput.getText().toString().length() >= 1) {
            if (pirateRadio.isChecked()) {
                int seed = passwordInput.getText().toString().chars().sum() * nameInput.getText().toString().chars().sum();
                int key = passwordInput.getText().toString().hashCode() * nameInput.getText().toString().hashCode();
                return new TokenEncoder(seed, key).encodeSeed();
            } else if (ninjaRadio.isChecked()) {
                int seed = passwordInput.getText().toString().chars().sum() * nameInput.getText().toString().chars().sum();
                int key = passwordInput.getText().toString().hashCode() + nameInput.getText().toString().hashCode();
                return new IdEncoder(key, seed).encode(key + seed);
            } else if (defaultRadio.isChecked()) {
                int seed = passwordInput.getText().toString().chars().sum() * nameInput.getText().toString().chars().sum();
                int key = passwordInput.getText().toString().hashCode() * nameInput.getText().toString().hashCode();
                return new TokenEncoder(seed, key).encodePair(passwordInput.getText().toString(), nameInput.getText().toString());
            }
        }
        return "";
    }

    /**
     * Renders generatedText as a 750 by 750 pixel QR bitmap in a dialog whose title repeats the
     * text. With nothing generated, it shows a toast asking the user to fill the form instead.
     */
    private void showQrCode() {
        if (!generatedText.isEmpty()) {
            QRCode qrCodeWriter = QRCode.from(generatedText);
            qrCodeWriter.withSize(750, 750);
            Bitmap qrImage = qrCodeWriter.bitmap();
            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(qrImage);
            imageView.setMinimumWidth(750);
            imageView.setMinimumHeight(750);
            AlertDialog.Builder dialogBox = new AlertDialog.Builder(getContext());
            dialogBox.setTitle(generatedText);
            dialogBox.setIcon(R.drawable.qr);
            dialogBox.setView(imageView);
            dialogBox.setNegativeButton(getString(R.string.ok), (dialog, id) -> dialog.dismiss());
            dialogBox.show();
        } else {
            Toast.makeText(rootView.getContext(), getString(R.string.fill_form), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs bindViews to have run first, because every view field is dereferenced here.
     */
    public void setupListeners() {
        TextWatcher editWatcher = new TextWatcher() {
            // Runs after every edit of either field, so the result view, generatedText and the
            // stats always match the current input. An empty result shows the placeholder string
            // in place of stats.
            public void afterTextChanged(Editable s) {
                generatedText = generatePassword();
                resultView.setText(String.valueOf(generatedText));
                if (generatedText.length() > 0) {
                    PasswordStats passwordProperties = new PasswordStats(generatedText);
                    propertiesView.setText(passwordProperties.toString());
                } else
                    propertiesView.setText(getString(R.string.test_tesr));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        nameInput.addTextChangedListener(editWatcher);
        passwordInput.addTextChangedListener(editWatcher);
        shareButton.setOnClickListener(v -> {
            if (generatedText.length() > 0) AppState.shareText(generatedText);
            else
                Toast.makeText(rootView.getContext(), getString(R.string.fill_form), Toast.LENGTH_LONG).show();
        });
        copyButton.setOnClickListener(v -> showQrCode());
        // Clearing both fields fires the watcher, which resets generatedText to empty and the
        // views to the placeholder.
        clearButton.setOnClickListener(v -> {
            nameInput.setText("");
            passwordInput.setText("");
        });
        // A click re-runs the generator, so switching algorithm updates the result without any
        // text edit.
        defaultRadio.setOnClickListener(this::onAlgorithmSelected);
        pirateRadio.setOnClickListener(this::onAlgorithmSelected);
        ninjaRadio.setOnClickListener(this::onAlgorithmSelected);
    }

    public void bindViews() {
        ninjaRadio = rootView.findViewById(R.id.radio_ninjas);
        defaultRadio = rootView.findViewById(R.id.radio_default);
        pirateRadio = rootView.findViewById(R.id.radio_pirates);
        // Ninja is the preselected algorithm whenever the view is created.
        ninjaRadio.setChecked(true);
        nameInput = rootView.findViewById(R.id.editText2);
        passwordInput = rootView.findViewById(R.id.etPassword);
        propertiesView = rootView.findViewById(R.id.properties);
        resultView = rootView.findViewById(R.id.textView34);
        resultView.setText("");
        resultView.setSelected(true);
        shareButton = rootView.findViewById(R.id.shareButton);
        copyButton = rootView.findViewById(R.id.copyButton);
        clearButton = rootView.findViewById(R.id.clearButton);
        // When signed in, the animation always plays and the warning is shown, whatever the
        // animations setting says. Otherwise the setting decides, and when it is off the art label
        // is hidden.
        if (signedIn) {
            LottieAnimationView animationView = rootView.findViewById(R.id.shapes_lottie);
            animationView.setAnimation("love-wins.json");
            animationView.setRepeatCount(LottieDrawable.INFINITE);
            animationView.playAnimation();
            View warningSignIn = rootView.findViewById(R.id.warningSignIn);
            warningSignIn.setVisibility(View.VISIBLE);
        } else {
            if (AppState.getCurrentSession().getSettings().getAnimations()) {
                LottieAnimationView animationView = rootView.findViewById(R.id.shapes_lottie);
                animationView.setAnimation("love-wins.json");
                animationView.setRepeatCount(LottieDrawable.INFINITE);
                animationView.playAnimation();
            } else {
                View artLabel = rootView.findViewById(R.id.art_label);
                // INVISIBLE keeps the label's space in the layout, unlike GONE.
                artLabel.setVisibility(View.INVISIBLE);
            }
        }
        HorizontalScrollView hor_view2 = rootView.findViewById(R.id.hor_view2);
        hor_view2.setVerticalScrollBarEnabled(false);
        hor_view2.setHorizontalScrollBarEnabled(false);
        ScrollView main_scroll = rootView.findViewById(R.id.main_scroll);
        main_scroll.setVerticalScrollBarEnabled(false);
        main_scroll.setHorizontalScrollBarEnabled(false);
    }

    public void onAlgorithmSelected(View view) {
        RadioButton b = (RadioButton) view;
        // Acts only for a checked button, and updates generatedText the same way the text watcher
        // does.
        if (b.isChecked()) {
            String p = generatedText = generatePassword();
            resultView.setText(String.valueOf(p));
            if (p.length() > 0) {
                PasswordStats passwordProperties = new PasswordStats(p);
                propertiesView.setText(passwordProperties.toString());
            } else
                propertiesView.setText(getString(R.string.test_tesr));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound before listeners are attached, so this order matters.
        rootView = inflater.inflate(R.layout.fragment_maker, container, false);
        bindViews();
        setupListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static flag so the next instance starts signed out unless the flag is toggled
        // again.
        if (signedIn) toggleSignedIn();
    }
}
