/*
 * Shows the privacy policy as a static inflated layout with no behaviour of its own.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalrelia.danielrosillo.bookmanager.R;

/**
 * Simple fragment to explain the Privacy Policy
 */
@SuppressLint("NonConstantResourceId")
public class PolicyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Passes false because the fragment manager adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_policy, container, false);
    }
}
