/*
 * Syncs three local files under the app's "dir" folder with Google Drive: "sloot.txt", "xob.txt"
 * and "profile.json". Every public operation first checks the network from the current session's
 * context and, when offline, shows a toast and returns an empty Optional; otherwise it returns a
 * future that builds its own Drive client from the session credential and does the transfer off
 * the UI thread. Uploads update the remote file whose id the session profile holds, or create one
 * and store its id; downloads page through the listing, take the first file with the expected name
 * and apply it to the session.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.animation.ShakeAnimator;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DriveSync {

    /**
     * Root URL of every Drive client in the app: the library's own, unless the system property
     * "drive.rootUrl" names another server (runs and tests point it at a local stand-in).
     */
    public static String rootUrl() {
        return System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL);
    }


    /**
     * Mirrors the five AppSettings flags into the default SharedPreferences under fixed keys, then
     * makes the object the session's current settings; each if/else stores the getter's value, so
     * true writes true and false writes false. apply() queues each write asynchronously instead of
     * blocking the calling worker thread.
     */
    private static void saveSettings(AppSettings settings) {

        SharedPreferences settingsPreferences = PreferenceManager.getDefaultSharedPreferences(AppState.getCurrentSession().getContext());

        if (settings.getAnimations()) {
            settingsPreferences.edit().putBoolean("lottie", true).apply();
        } else settingsPreferences.edit().putBoolean("lottie", false).apply();
        if (settings.getAutoCopy()) {
            settingsPreferences.edit().putBoolean("auto_copy", true).apply();
        } else settingsPreferences.edit().putBoolean("auto_copy", false).apply();
        if (settings.getAutoClose()) {
            settingsPreferences.edit().putBoolean("auto_close", true).apply();
        } else settingsPreferences.edit().putBoolean("auto_close", false).apply();
        if (settings.getDarkMode()) {
            settingsPreferences.edit().putBoolean("dark_mode", true).apply();
        } else settingsPreferences.edit().putBoolean("dark_mode", false).apply();
        if (settings.getFingerprint()) {
            settingsPreferences.edit().putBoolean("fingerprint", true).apply();
        } else settingsPreferences.edit().putBoolean("fingerprint", false).apply();

        AppState.getCurrentSession().setSettings(settings);
    }


    /**
     * Same upload as uploadXob, followed by UI feedback on the given views.
     */
    public static Optional<CompletableFuture> uploadXobAndRefresh(Context context, SwipeRefreshLayout refreshLayout, LinearLayout llList) {

        if (!AppState.isNetworkAvailable(AppState.getCurrentSession().getContext())) {

            Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.no_network), Toast.LENGTH_SHORT).show();

            return Optional.empty();

        }

        // runAsync with no executor runs the task on the common ForkJoinPool, so the caller gets
        // the future back at once.
        return Optional.of(CompletableFuture.runAsync(() -> {

            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            // Each call builds a fresh client with the current session's credential and the root
            // URL from rootUrl().
            final Drive googleDriveService = new Drive.Builder(httpTransport, jsonFactory, AppState.getCurrentSession().getCredential()).setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl()).build();


            try {

                File metadata = new File();
                metadata.setName("xob");

                // Points at context.getFilesDir()/dir/xob.txt; FileContent streams it during
                // execute, so a missing file fails the request and ends up in the catch.
                java.io.File xobFileDir = new java.io.File(context.getFilesDir(), "dir");
                java.io.File xobFile = new java.io.File(xobFileDir, "xob.txt");

                FileContent mediaContent = new FileContent("text/plain", xobFile);

                // Slot 1 holds the remote "xob" id; "default" (never synced) or empty means no
                // remote file is known, so a new one is created instead of updated.
                if (!AppState.getCurrentSession().getProfile().getFileId(1).equals("default") && !AppState.getCurrentSession().getProfile().getFileId(1).equals("")) {

                    // Just update the file

                    googleDriveService.files().update(AppState.getCurrentSession().getProfile().getFileId(1), metadata, mediaContent).execute();

                } else {

                    // Only id and parents are requested back; the new id goes into slot 1 so the
                    // next upload in this session takes the update branch, and saveBackup("sloot")
                    // is then called on the session.
                    File file = googleDriveService.files().create(metadata, mediaContent).setFields("id, parents").execute();
                    AppState.getCurrentSession().getProfile().setFileId(file.getId(), 1);
                    AppState.getCurrentSession().saveBackup("sloot");

                }

                // View.post queues these on the UI thread, which owns the views; an exception
                // above skips both, so on failure the refresh indicator is not stopped here.
                refreshLayout.post(() -> refreshLayout.setRefreshing(false));

                // Shakes the list as a sign that the upload completed.
                llList.post(() -> ShakeAnimator.shake(llList, 20, 5));


            } catch (Exception ex) {
                ex.printStackTrace();
                // Wrapping lets the Runnable rethrow checked exceptions; callers see the cause
                // through the exceptionally completed future.
                throw new CompletionException(ex);
            }

        }));

    }


    /**
     * Finds the Drive file named "profile" among JSON files, stores its id in slot 2, reads five
     * boolean flags from it into AppSettings and applies them through saveSettings.
     */
    public static Optional<CompletableFuture> downloadProfile() {

        if (!AppState.isNetworkAvailable(AppState.getCurrentSession().getContext())) {

            Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.no_network), Toast.LENGTH_SHORT).show();

            return Optional.empty();

        }

        return Optional.of(CompletableFuture.runAsync(() -> {

            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            final Drive googleDriveService = new Drive.Builder(httpTransport, jsonFactory, AppState.getCurrentSession().getCredential()).setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl()).build();


            try {


                // A null token asks for the first page; later pages use the token returned by the
                // previous result.
                String pageToken = null;
                AppSettings settings = null;
                // Collects the downloaded text; readLine drops the line breaks, which leaves the
                // JSON parseable.
                StringBuilder content = new StringBuilder();


                pages:
                do {

                    // Only id and name are fetched per file, so the name test below is the only
                    // filter beyond the MIME type.
                    FileList result = googleDriveService.files().list().setQ("mimeType='application/json'").setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(pageToken).execute();

                    for (File file : result.getFiles()) {
                        if (file.getName().equals("profile")) {

                            org.apache.commons.io.output.ByteArrayOutputStream outputStream = new org.apache.commons.io.output.ByteArrayOutputStream();
                            // The whole file is buffered in memory before parsing.
                            googleDriveService.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);

                            // The id is stored before parsing, so it is kept even when the content
                            // is not valid JSON.
                            AppState.getCurrentSession().getProfile().setFileId(file.getId(), 2);

                            BufferedReader reader;
                            String line;
                            reader = new BufferedReader(new InputStreamReader(outputStream.toInputStream()));
                            while ((line = reader.readLine()) != null) {
                                content.append(line);
                            }

                            try {
                                JSONObject jsonObject = new JSONObject(content.toString());
                                // settings is created before the keys are read, so if a later
                                // getBoolean throws, the flags set so far still reach saveSettings
                                // in finally; only text that is not a JSON object leaves it null.
                                settings = new AppSettings();

                                // getBoolean throws JSONException when a key is missing or holds
                                // no boolean; it also accepts the strings "true" and "false".
                                settings.setAnimations(jsonObject.getBoolean("animations"));
                                settings.setFingerprint(jsonObject.getBoolean("fingerprints"));
                                settings.setAutoClose(jsonObject.getBoolean("autoClose"));
                                settings.setAutoCopy(jsonObject.getBoolean("autoCopy"));
                                settings.setDarkMode(jsonObject.getBoolean("darkMode"));


                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {

                                if (settings != null) saveSettings(settings);
                                // Runs even after a JSON error, so saveBackup("sloot") is called
                                // whether or not parsing succeeded.
                                AppState.getCurrentSession().saveBackup("sloot");

                            }

                            // We have finished downloading it...
                            break pages;

                        }
                    }
                    // Without a match the loop ends when the listing has no next page, leaving
                    // settings and file ids unchanged.
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);


            } catch (Exception ex) {
                ex.printStackTrace();
                throw new CompletionException(ex);
            }
        }));
    }

    /**
     * Finds the Drive file named "sloot" among plain-text files, reads it line by line, hands the
     * lines to the session's restoreData, then records its id in slot 0.
     */
    public static Optional<CompletableFuture> downloadSloot() {

        if (!AppState.isNetworkAvailable(AppState.getCurrentSession().getContext())) {

            Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.no_network), Toast.LENGTH_SHORT).show();

            return Optional.empty();

        }

        return Optional.of(CompletableFuture.runAsync(() -> {

            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            final Drive googleDriveService = new Drive.Builder(httpTransport, jsonFactory, AppState.getCurrentSession().getCredential()).setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl()).build();

            String pageToken = null;

            try {

                LinkedList<String> list = new LinkedList<>();


                pages:
                do {

                    // "xob" is also uploaded as text/plain, so this listing can return it too; the
                    // name check below tells them apart.
                    FileList result = googleDriveService.files().list().setQ("mimeType='text/plain'").setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(pageToken).execute();

                    for (File file : result.getFiles()) {
                        if (file.getName().equals("sloot")) {

                            org.apache.commons.io.output.ByteArrayOutputStream outputStream = new org.apache.commons.io.output.ByteArrayOutputStream();
                            googleDriveService.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);

                            BufferedReader reader;
                            String line;
                            reader = new BufferedReader(new InputStreamReader(outputStream.toInputStream()));

                            while ((line = reader.readLine()) != null) {
                                // One list element per line, in file order; an empty file gives an
                                // empty list.
                                list.add(line);
                            }

                            // If restoreData throws, slot 0 keeps its old id and saveBackup is not
                            // called.
                            AppState.getCurrentSession().restoreData(list);
                            AppState.getCurrentSession().getProfile().setFileId(file.getId(), 0);
                            AppState.getCurrentSession().saveBackup("sloot");

                            break pages;

                        }
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);


            } catch (Exception ex) {
                ex.printStackTrace();
                throw new CompletionException(ex);
            }
        }));
    }

    /**
     * Uploads xob.txt to the Drive file named "xob" the same way as uploadXobAndRefresh, but
     * without touching any views.
     */
    public static Optional<CompletableFuture> uploadXob(Context context) {

        if (!AppState.isNetworkAvailable(AppState.getCurrentSession().getContext())) {

            Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.no_network), Toast.LENGTH_SHORT).show();

            return Optional.empty();

        }

        return Optional.of(CompletableFuture.runAsync(() -> {

            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            final Drive googleDriveService = new Drive.Builder(httpTransport, jsonFactory, AppState.getCurrentSession().getCredential()).setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl()).build();


            try {

                File metadata = new File();
                metadata.setName("xob");

                java.io.File xobFileDir = new java.io.File(context.getFilesDir(), "dir");
                java.io.File xobFile = new java.io.File(xobFileDir, "xob.txt");

                FileContent mediaContent = new FileContent("text/plain", xobFile);

                // Same id test as in uploadXobAndRefresh: any stored value other than "default" or
                // empty is treated as an existing remote file and updated.
                if (!AppState.getCurrentSession().getProfile().getFileId(1).equals("default") && !AppState.getCurrentSession().getProfile().getFileId(1).equals("")) {

                    // Just update the file

                    googleDriveService.files().update(AppState.getCurrentSession().getProfile().getFileId(1), metadata, mediaContent).execute();

                } else {

                    File file = googleDriveService.files().create(metadata, mediaContent).setFields("id, parents").execute();
                    AppState.getCurrentSession().getProfile().setFileId(file.getId(), 1);
                    AppState.getCurrentSession().saveBackup("sloot");

                }

            } catch (Exception ex) {
                ex.printStackTrace();
                throw new CompletionException(ex);
            }

        }));

    }

    /**
     * Uploads dir/profile.json as application/json to the Drive file named "profile", using slot 2
     * for its id, so the listing in downloadProfile can find it.
     */
    public static Optional<CompletableFuture> uploadProfile(Context context) {

        if (!AppState.isNetworkAvailable(AppState.getCurrentSession().getContext())) {

            Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.no_network), Toast.LENGTH_SHORT).show();

            return Optional.empty();

        }

        return Optional.of(CompletableFuture.runAsync(() -> {

            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            final Drive googleDriveService = new Drive.Builder(httpTransport, jsonFactory, AppState.getCurrentSession().getCredential()).setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl()).build();

            try {

                File metadata = new File();
                metadata.setName("profile");

                java.io.File profileFileDir = new java.io.File(context.getFilesDir(), "dir");
                java.io.File profileFile = new java.io.File(profileFileDir, "profile.json");

                FileContent mediaContent = new FileContent("application/json", profileFile);


                // Slot 2 is also written by downloadProfile, so after a download the next upload
                // updates that same file instead of creating a second one.
                if (!AppState.getCurrentSession().getProfile().getFileId(2).equals("default") && !AppState.getCurrentSession().getProfile().getFileId(2).equals("")) {

                    googleDriveService.files().update(AppState.getCurrentSession().getProfile().getFileId(2), metadata, mediaContent).execute();

                } else {

                    File file = googleDriveService.files().create(metadata, mediaContent).setFields("id, parents").execute();
                    AppState.getCurrentSession().getProfile().setFileId(file.getId(), 2);
                    AppState.getCurrentSession().saveBackup("sloot");

                }

            } catch (Exception ex) {
                ex.printStackTrace();
                throw new CompletionException(ex);
            }
        }));
    }


    /**
     * Uploads dir/sloot.txt as plain text to the Drive file named "sloot", tracked in slot 0.
     */
    public static Optional<CompletableFuture> uploadSloot(Context context) {

        if (!AppState.isNetworkAvailable(AppState.getCurrentSession().getContext())) {

            Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.no_network), Toast.LENGTH_SHORT).show();

            return Optional.empty();

        }

        return Optional.of(CompletableFuture.runAsync(() -> {

            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            final Drive googleDriveService = new Drive.Builder(httpTransport, jsonFactory, AppState.getCurrentSession().getCredential()).setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl()).build();

            try {

                File metadata = new File();
                metadata.setName("sloot");

                java.io.File slootFileDir = new java.io.File(context.getFilesDir(), "dir");
                java.io.File slootFile = new java.io.File(slootFileDir, "sloot.txt");

                // Unlike the other uploads, the file is read fully into memory before the request,
                // so a missing file throws NoSuchFileException here and is caught below.
                ByteArrayContent mediaContent = new ByteArrayContent("text/plain", Files.readAllBytes(slootFile.toPath()));

                // Slot 0 is also set by downloadSloot, so a downloaded file is updated in place on
                // the next upload.
                if (!AppState.getCurrentSession().getProfile().getFileId(0).equals("default") && !AppState.getCurrentSession().getProfile().getFileId(0).equals("")) {

                    googleDriveService.files().update(AppState.getCurrentSession().getProfile().getFileId(0), metadata, mediaContent).execute();

                } else {

                    File file = googleDriveService.files().create(metadata, mediaContent).setFields("id, parents").execute();
                    AppState.getCurrentSession().getProfile().setFileId(file.getId(), 0);
                    AppState.getCurrentSession().saveBackup("sloot");

                }

            } catch (Exception ex) {
                ex.printStackTrace();
                throw new CompletionException(ex);
            }

        }));

    }


}
