/*
 * Shows a password in a full-screen dialog with a scrolling text line, a share button and, when
 * the animations setting is on, a looping Lottie animation; tapping the image opens a second
 * dialog with the password as a 750 by 750 QR code. newInstance puts the animation file and
 * password into the arguments, onCreate reads them back and builds the QrDialog, onCreateDialog
 * hands that dialog to the fragment, and onResume stretches its window. The password is also kept
 * in the static title field, which showQrCode reads.
 */
package app.dialog;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.backup.AppState;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrelia.danielrosillo.bookmanager.R;

import net.glxn.qrgen.android.QRCode;

import java.util.Objects;

public class QrDialogFragment extends DialogFragment {

    private QrDialog qrDialog;
    /**
     * Static, so it is shared by all instances and holds the last password set by newInstance or
     * onCreate.
     */
    private static String title;

    private void showQrCode() {

        // QRGen encodes the text, and bitmap() renders it at the requested 750 by 750 pixels.
        QRCode code = QRCode.from(title);
        code.withSize(750, 750);
        Bitmap bmp = code.bitmap();


        ImageView image = new ImageView(getContext());

        image.setImageBitmap(bmp);

        image.setMinimumWidth(750);
        image.setMinimumHeight(750);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The password itself becomes the dialog title, shown above the code.
        builder.setTitle(title);
        builder.setIcon(R.drawable.qr);
        builder.setView(image);
        builder.setNegativeButton(getString(R.string.ok), (dialog, id) -> dialog.dismiss());

        builder.show();


    }

    /**
     * Called on an existing instance but returns a different new fragment, and sets the static
     * title right away.
     */
    public QrDialogFragment newInstance(String animationFile, String password) {
        title = password;
        QrDialogFragment fragment = new QrDialogFragment();
        Bundle args = new Bundle();
        args.putString("jsonFileName", animationFile); // Animation file (could be another animation)
        args.putString("password", password);


        args.putBoolean("isLoopEnabled", true); // If animation in fragment is looped or not
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set by newInstance; without them getArguments() returns null
        // and this throws.
        String animationFile = getArguments().getString("jsonFileName");
        title = getArguments().getString("password");
        qrDialog = new QrDialog(getActivity(), title);
        qrDialog.setAnimationFile(animationFile);
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
        // Relies on onCreate having run first, which the fragment lifecycle guarantees, so
        // qrDialog is already built.
        return qrDialog; // Return the dialog created in onCreate
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, setting the dialog window to MATCH_PARENT in both directions so it
        // fills the screen.
        WindowManager.LayoutParams params = Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        Objects.requireNonNull(getDialog().getWindow()).setAttributes(params);
    }

    class QrDialog extends AlertDialog {

        private LottieAnimationView animationView;
        private String animationFile;
        private final String password;

        private QrDialog(final Context context, final String password) {
            super(context);
            this.password = password;
        }

        private void setAnimationFile(String animationFile) {
            this.animationFile = animationFile;
        }

        @Override
        public void dismiss() {

            // animationView is only assigned when animations are enabled, so it may be null here.
            if (animationView != null) animationView.cancelAnimation();
            super.dismiss();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            this.setContentView(R.layout.show_passoword);


            // Read from the current session's settings each time the dialog is created, so setting
            // changes apply the next time it opens.
            final boolean darkMode = AppState.getCurrentSession().getSettings().getDarkMode();

            Window window = this.getWindow();

            if (darkMode)
                Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            else window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            if (AppState.getCurrentSession().getSettings().getAnimations()) {
                animationView = findViewById(R.id.lottieResult);
                animationView.setAnimation(animationFile);
                // INFINITE repeat keeps the animation looping until dismiss cancels it.
                animationView.setRepeatCount(ValueAnimator.INFINITE);
                animationView.playAnimation();
            }

            // Seleccionamos una vista para que poder utilizar el marquee
            TextView passwordTextView = findViewById(R.id.textView19);

            passwordTextView.setSelected(true);

            passwordTextView.setText(password);

            Button shareButton = findViewById(R.id.share);

            // Shares the password captured in this dialog, not the static title.
            shareButton.setOnClickListener(v -> AppState.shareText(password));

            ImageView qrImageView = findViewById(R.id.qr);

            qrImageView.setOnClickListener(v -> showQrCode());


        }
    }
}
