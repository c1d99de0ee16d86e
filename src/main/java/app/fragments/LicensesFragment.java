/*
 * Shows a static licenses screen: the fragment only inflates the fragment_licenses layout into its
 * container, with no views bound and no listeners.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalrelia.danielrosillo.bookmanager.R;

public class LicensesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_licenses, container, false);
    }
}
