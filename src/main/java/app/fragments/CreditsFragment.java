package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.animation.ShakeAnimator;

import com.zalrelia.danielrosillo.bookmanager.R;

import java.time.LocalDate;

public class CreditsFragment extends Fragment {
    private View rootView;
    private TextView copyrightText, authorLink;
    private Button supportButton;
    private ImageView facebookIcon;

    public void setListeners () {
        // The year is taken from the device date each time the view is built.
        this.copyrightText.setText("Highbox\u2122 | Acme Studio\u2122 | ©" + LocalDate.now().getYear() + " Jordan Sample | Made in México | All rights reserved.");

        this.supportButton.setOnClickListener(v -> {
            // Each link fires an ACTION_VIEW intent for a fixed URI; startActivity throws
            // ActivityNotFoundException if no app can handle it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/funds/#contact")));
        });
        this.authorLink.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/example-user")));
        });
        this.authorLink.setOnLongClickListener(v -> {
            // Shakes the feedback view 5 px to either side at 20 ms per pass; with 6 passes the
            // shake lasts about 120 ms.
            ShakeAnimator.shake(this.rootView.findViewById(R.id.feedback), 20, 5);
            return true;
        });
        this.facebookIcon.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page")));
        });
    }

    public void bindViews() {
        this.copyrightText = this.rootView.findViewById(R.id.textView51);
        this.supportButton = this.rootView.findViewById(R.id.rosillolabs);
        this.authorLink = this.rootView.findViewById(R.id.DanielRosillo);
        this.facebookIcon = this.rootView.findViewById(R.id.imageView36);

        ScrollView scrollView = this.rootView.findViewById(R.id.creditsScroll);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_credits, container, false);
        this.bindViews();
        // setListeners uses the fields that bindViews sets, so it must run second.
        this.setListeners();
        return this.rootView;
    }

}
