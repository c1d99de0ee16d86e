/*
 * Supplies the five pages of an intro ViewPager. Each page is inflated from one template and
 * filled from three parallel resource arrays indexed by position. Page 2 adds buttons that request
 * storage permissions and start a Drive file listing, and page 4 adds a button that opens Main and
 * finishes the hosting activity. The Drive listing runs off the UI thread. Errors it can recover
 * from are turned into a Play Services dialog or an authorization activity started for a result on
 * the given activity.
 */
package com.zalrelia.danielrosillo.bookmanager.tools;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.backup.AppState;
import app.backup.DriveSync;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Main;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import pub.devrel.easypermissions.EasyPermissions;

public class IntroPagerAdapter extends PagerAdapter implements EasyPermissions.PermissionCallbacks {

    private final Context context;
    private final Activity activity;

    /**
     * The three arrays must keep the same length and order. getCount reads only titleIds, and
     * positions 2 and 4 are hard-coded in instantiateItem.
     */
    private final int[] titleIds = {R.string.the_right_way, R.string.free_features, R.string.clear_use, R.string.math_passwords, R.string.release_notes};
    private final int[] imageIds = {R.drawable.intro_page1, R.drawable.intro_page2, R.drawable.intro_page3, R.drawable.intro_page4, R.drawable.intro_page5};
    private final int[] descriptionIds = {R.string.description_0, R.string.description_1, R.string.description_2, R.string.description_3, R.string.description_4};

    public IntroPagerAdapter(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Show a dialog warning the user that Google Play Services is missing or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of) Google Play Services on
     *                             this device.
     */
    private void showPlayServicesError(final int connectionStatusCode) {
        // 1002 is the request code the activity receives when the dialog's resolution finishes.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this.activity,
                connectionStatusCode, 1002);

        dialog.show();
    }

    private CompletableFuture listDriveFiles() {

        // runAsync without an executor runs on ForkJoinPool.commonPool, keeping network work off
        // the UI thread. The future completes normally even when the listing fails, because every
        // exception is caught inside.
        return CompletableFuture.runAsync(() -> {

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            // Builds a Drive client from the current session's credential and DriveSync's root
            // URL, so a session must exist before this runs.
            Drive mService = new Drive.Builder(
                    transport, jsonFactory, AppState.getCurrentSession().getCredential())
                    .setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl())
                    .build();

            try {
                // Requests one page of plain-text files, with only their ids and names, from the
                // user's Drive space. The response is not kept.
                mService.files().list()
                        .setQ("mimeType='text/plain'")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(null).execute();

            } catch (final Exception e) {
                e.printStackTrace();
                if (e instanceof GooglePlayServicesAvailabilityIOException) {
                    final int connectionStatusCode = ((GooglePlayServicesAvailabilityIOException) e)
                            .getConnectionStatusCode();
                    // Dialogs must be shown on the UI thread
                    activity.runOnUiThread(() -> showPlayServicesError(connectionStatusCode));
                } else if (e instanceof UserRecoverableAuthIOException) {
                    // The exception's intent asks the user to grant access, and the activity
                    // receives the outcome with request code 1001.
                    activity.startActivityForResult(
                            ((UserRecoverableAuthIOException) e).getIntent(),
                            1001);
                } else {
                    Log.e(this.toString(), "The following error occurred:\n" + e.getMessage());

                }

                // Logged for every exception, after whichever branch above ran.
                Log.e(this.toString(), "" + e);

            }
        });


    }

    @Override
    public int getCount() {
       return titleIds.length;
    }

    @Override
    public boolean isViewFromObject( View view,  Object obj) {
        // instantiateItem returns the page view itself as the key object, so comparing identity is
        // enough.
        return view == obj;
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position) {
        LayoutInflater mLayoutInflater = Objects.requireNonNull((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // attachToRoot is false because the view is added explicitly below, matching removeView in
        // destroyItem.
        View view = mLayoutInflater.inflate(R.layout.slide_introducction_template, container, false);

        ScrollView scrollView = view.findViewById(R.id.scroll_start);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);

        // On the last page, the button with id next3 becomes the start button. Each page inflates
        // its own view, so page 2 can reuse the same id without conflict.
        if (position == 4) {
            Button buttonStart = view.findViewById(R.id.next3);
            buttonStart.setVisibility(View.VISIBLE);
            buttonStart.setText(context.getString(R.string.get_started));
            buttonStart.setOnClickListener(v -> {
                Intent it = new Intent(view.getContext(), Main.class);
                activity.startActivity(it);
                // finish removes the intro, so pressing back does not return to it.
                activity.finish();
            });
            TextView plus = view.findViewById(R.id.textView21);
            plus.setText(context.getString(R.string.everything));
        }

        if (position == 2) {
            Button buttonPermissions = view.findViewById(R.id.next);
            buttonPermissions.setVisibility(View.VISIBLE);
            buttonPermissions.setText(context.getString(R.string.allow_access));
            buttonPermissions.setOnClickListener(v -> {
                // Results are delivered with request code 3 to the activity's
                // onRequestPermissionsResult. The callback in this adapter runs only if the
                // activity forwards them.
                androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, 3);
            });

            Button buttonGoo = view.findViewById(R.id.next3);
            buttonGoo.setVisibility(View.VISIBLE);
            buttonGoo.setText(context.getString(R.string.allow_goo));
            buttonGoo.setOnClickListener(v -> {
                listDriveFiles();
            });
        }

        ImageView imageView = view.findViewById(R.id.tutoimage);
        TextView titleText = view.findViewById(R.id.tutoTitle);
        TextView descriptionText = view.findViewById(R.id.tutodes);


        // position indexes all three arrays, so it must stay below their length.
        imageView.setImageResource(imageIds[position]);
        titleText.setText(context.getString(titleIds[position]));
        descriptionText.setText(context.getString(descriptionIds[position]));

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem( ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions dispatches granted and denied results to onPermissionsGranted and
        // onPermissionsDenied below, and both do nothing.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {


    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {


    }
}
