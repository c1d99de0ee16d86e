/*
 * Runs the home screen: a header with the signed-in account, entry and favourite counts and the
 * most recent entry, then a row of tiles for bookmarked entries or, when there are none, for the
 * most used ones. Buttons sync the session to Drive, restore it from Drive, import or export a
 * file and open the password maker. Long presses show tooltips, and the help menu item starts a
 * guided tour. All data comes from AppState.getCurrentSession(). Pickers, the account chooser and
 * Play Services dialogs report back through onActivityResult by request code, and listeners are
 * wired from onCreateOptionsMenu once onCreateView has bound the views.
 */
package app.fragments;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.animation.ShakeAnimator;
import app.backup.AppState;
import app.backup.DriveSync;
import app.backup.PasswordEntry;
import app.dialog.IncantationFragment;
import app.encoding.TokenEncoder;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.tools.UserLogService;
import com.zalrelia.danielrosillo.bookmanager.views.Introduction;
import com.zalrelia.danielrosillo.bookmanager.views.Splash;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Home screen fragment. It implements EasyPermissions.PermissionCallbacks, whose onPermissionsGranted and onPermissionsDenied callbacks below are left empty;
 * permission results reach EasyPermissions through onRequestPermissionsResult.
 */
public class HomeFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    /**
     * The views below are looked up from rootView in bindViews, except helpMenuItem, which
     * onCreateOptionsMenu sets. setupClickListeners dereferences all of them, so it must not run
     * before both have run.
     */
    private FloatingActionButton syncButton;
    private FloatingActionButton restoreButton;
    private FloatingActionButton importButton;

    private MenuItem helpMenuItem;
    private FloatingActionButton passwordButton;
    private FloatingActionButton exportButton;
    /**
     * Import mode passed to importAccounts when the file picker returns under request 42. The
     * import dialog sets 1 for merge or 2 for clear-and-set just before it opens the picker. The
     * value stays -1 until one of those buttons is pressed, and the last choice carries over to
     * later imports.
     */
    private int restoreMode = -1;
    /**
     * Inflated fragment_home layout, set in onCreateView; every rootView.findViewById call in this
     * class depends on it.
     */
    private View rootView;
    private TextView displayNameView;
    private TextView lastDateView;
    /**
     * Shakes when tapped, and is handed to uploadXobAndRefresh along with swipeRefresh.
     */
    private LinearLayout mainLayout;
    private TextView boxCountView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView favoriteCountView;
    /**
     * Assigned only by showFavorites. showRecentBoxes looks up the same R.id.used container into a
     * local variable instead.
     */
    private LinearLayout usedLayout;


    /**
     * Shows the Play Services error dialog under request code 1002, so its outcome returns to
     * onActivityResult, where RESULT_OK reruns checkSyncPrerequisites. It is called directly on
     * the UI thread, or through runOnUiThread from checkDriveAccess.
     */
    private void showPlayServicesError(final int connectionStatusCode) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final Dialog dialog = apiAvailability.getErrorDialog(this, connectionStatusCode, 1002);
        dialog.show();

    }

    //verifica que los play services esten activos
    private void checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this.getContext());
        // Only errors the user can resolve get a dialog. An unresolvable status falls through with
        // no message, and the sync prerequisites stay unmet.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesError(connectionStatusCode);
        }
    }

    //selecciona la cuenta de google
    @AfterPermissionGranted(1003)
    private void pickGoogleAccount() {

        // Once GET_ACCOUNTS is granted for request 1003, EasyPermissions calls this annotated
        // method again. That needs onRequestPermissionsResult to forward the result, as it does
        // below.
        if (EasyPermissions.hasPermissions(this.getActivity(), Manifest.permission.GET_ACCOUNTS)) {
            final SharedPreferences settings = this.getActivity().getPreferences(Context.MODE_PRIVATE);
            // The account name is kept in the activity's private preferences, keyed by the profile
            // name; the request-1000 branch of onActivityResult writes it. A stored name is
            // applied to the credential and the checks run again. With no stored name, the account
            // chooser opens.
            final String accountName = settings.getString(AppState.getCurrentSession().getProfile().getName(), null);
            if (accountName != null) {
                AppState.getCurrentSession().getCredential().setSelectedAccountName(accountName);
                this.checkSyncPrerequisites();
            } else {
                final Intent gIntent = AppState.getCurrentSession().getCredential().newChooseAccountIntent();
                // The chooser's answer comes back as request 1000 in onActivityResult.
                startActivityForResult(gIntent, 1000);
            }
        } else {
            // EasyPermissions shows the rationale text when needed and asks for GET_ACCOUNTS under
            // code 1003, the same code the annotation above listens for.
            EasyPermissions.requestPermissions(this,
                    "This app needs to access your Google account (via Contacts).",
                    1003,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    //verifica el estado de conexion a internet y los play services
    private void checkSyncPrerequisites() {
        // Checks run in a fixed order, and only the first failure is acted on: Play Services, then
        // the selected account, then the network. Passing all three does nothing further, because
        // this method only makes sure sync can run. Once pickGoogleAccount sets an account it
        // calls back here, so the chain moves on to the network check.
        if (!this.isPlayServicesAvailable()) {
            this.checkPlayServices();
        } else if (AppState.getCurrentSession().getCredential().getSelectedAccountName() == null) {
            this.pickGoogleAccount();
        } else if (!AppState.isNetworkAvailable(this.getContext())) {
            Toast.makeText(this.getContext(), this.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            // The fragment's own toString() serves as the log tag.
            Log.e(toString(), "No network connection available.");
        }
    }

    //tutorial del home con shawcase, ts a lo monstruo
    private void startTutorial() {

        // Each step gives focus to its target before highlighting it, and takes focus away from
        // the previous target after that target is tapped.
        this.restoreButton.setFocusable(true);
        this.restoreButton.setFocusableInTouchMode(true);
        this.restoreButton.requestFocus(View.FOCUS_DOWN);

        ImageView imageView = rootView.findViewById(R.id.imageView12);
        FragmentActivity activity = this.getActivity();

        // The tour is seven TapTargets shown one at a time: restore, sync, the favourites icon,
        // password maker, import, export and the activity's navigation_push item. Every target is
        // non-cancelable, so a tap outside cannot end it. The next target appears only from the
        // previous one's onTargetClick, which is why the listeners nest.
        final TapTarget restoreBtn = TapTarget.forView(rootView.findViewById(R.id.floatingActionButton), getString(R.string.help1), getString(R.string.help2));
        restoreBtn.cancelable(false);
        restoreBtn.targetCircleColor(R.color.white);
        restoreBtn.textColor(R.color.white);
        restoreBtn.drawShadow(true);

        TapTargetView.showFor(activity, restoreBtn, new TapTargetView.Listener() {

            @Override
            public void onTargetClick(TapTargetView showcaseView) {
                super.onTargetClick(showcaseView);

                restoreButton.setFocusable(false);
                syncButton.setFocusable(true);
                syncButton.setFocusableInTouchMode(true);
                syncButton.requestFocus(View.FOCUS_DOWN);

                final TapTarget sync = TapTarget.forView(rootView.findViewById(R.id.floatingActionButton2), getString(R.string.help3), getString(R.string.help4));

                sync.cancelable(false);
                sync.targetCircleColor(R.color.white);
                sync.textColor(R.color.white);
                sync.drawShadow(true);

                TapTargetView.showFor(getActivity(), sync, new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView showcaseView) {
                        super.onTargetClick(showcaseView);
                        syncButton.setFocusable(false);

                        imageView.setFocusable(true);
                        imageView.setFocusableInTouchMode(true);
                        imageView.requestFocus(View.FOCUS_DOWN);

                        final TapTarget help = TapTarget.forView(rootView.findViewById(R.id.imageView12), getString(R.string.help5), getString(R.string.help6));
                        help.cancelable(false);
                        help.targetCircleColor(R.color.white);
                        help.textColor(R.color.white);
                        help.drawShadow(true);

                        TapTargetView.showFor(getActivity(), help, new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView showcaseView) {
                                super.onTargetClick(showcaseView);
                                imageView.setFocusable(false);
                                passwordButton.setFocusable(true);
                                passwordButton.setFocusableInTouchMode(true);
                                passwordButton.requestFocus(View.FOCUS_DOWN);
                                final TapTarget maker = TapTarget.forView(rootView.findViewById(R.id.make_password), getString(R.string.help7), getString(R.string.help8));
                                maker.cancelable(false);
                                maker.targetCircleColor(R.color.white);
                                maker.textColor(R.color.white);
                                maker.drawShadow(true);

                                TapTargetView.showFor(getActivity(), maker, new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView showcaseView) {
                                        super.onTargetClick(showcaseView);
                                        passwordButton.setFocusable(false);
                                        importButton.setFocusable(true);
                                        importButton.setFocusableInTouchMode(true);
                                        importButton.requestFocus(View.FOCUS_DOWN);
                                        final TapTarget importt = TapTarget.forView(rootView.findViewById(R.id.importt), getString(R.string.help9), getString(R.string.help10));
                                        importt.cancelable(false);
                                        importt.targetCircleColor(R.color.white);
                                        importt.textColor(R.color.white);
                                        importt.drawShadow(true);

                                        TapTargetView.showFor(getActivity(), importt, new TapTargetView.Listener() {
                                            @Override
                                            public void onTargetClick(TapTargetView showcaseView) {
                                                super.onTargetClick(showcaseView);
                                                importButton.setFocusable(false);
                                                exportButton.setFocusable(true);
                                                exportButton.setFocusableInTouchMode(true);
                                                exportButton.requestFocus(View.FOCUS_DOWN);
                                                final TapTarget export = TapTarget.forView(rootView.findViewById(R.id.export), getString(R.string.help11), getString(R.string.help12));
                                                export.cancelable(false);
                                                export.targetCircleColor(R.color.white);
                                                export.textColor(R.color.white);
                                                export.drawShadow(true);

                                                TapTargetView.showFor(getActivity(), export, new TapTargetView.Listener() {
                                                    @Override
                                                    public void onTargetClick(TapTargetView showcaseView) {
                                                        super.onTargetClick(showcaseView);
                                                        exportButton.setFocusable(false);

                                                        // This last target lives in the activity's layout,
                                                        // not in rootView, so it is found through
                                                        // getActivity(). Its listener shows nothing more,
                                                        // which ends the chain.
                                                        final TapTarget last = TapTarget.forView(getActivity().findViewById(R.id.navigation_push), getString(R.string.help13), getString(R.string.help14));
                                                        last.targetCircleColor(R.color.white);
                                                        last.textColor(R.color.white);
                                                        last.cancelable(false);
                                                        last.drawShadow(true);

                                                        TapTargetView.showFor(getActivity(), last, new TapTargetView.Listener() {
                                                            @Override
                                                            public void onTargetClick(TapTargetView showcaseView) {
                                                                super.onTargetClick(showcaseView);

                                                            }
                                                        });
                                                    }
                                                });

                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    //verifica que los play services esten disponibles
    private boolean isPlayServicesAvailable() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Returns true only for ConnectionResult.SUCCESS. Any other status, resolvable or not,
        // counts as unavailable.
        return apiAvailability.isGooglePlayServicesAvailable(this.getContext()) == ConnectionResult.SUCCESS;
    }

    //muestra los favoritos en la pantalla de home
    @SuppressLint("SetTextI18n")
    private void showFavorites() {
        // Builds one tile per name in getBookmarks(). Skipped entirely when getAccounts() is empty, which leaves the
        // previous row in place.
        if (!AppState.getCurrentSession().getAccounts().isEmpty()) {
            this.usedLayout = rootView.findViewById(R.id.used);
            this.usedLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The row is cleared before tiles are rebuilt, so repeated calls from onStart replace
            // the tiles instead of adding to them. The new tiles go into a fresh inner
            // LinearLayout, which becomes the only child of usedLayout.
            this.usedLayout.removeAllViews();
            this.usedLayout.invalidate();
            final LinearLayout _mainLayout = new LinearLayout(rootView.getContext());
            for (int i = 0; i < AppState.getCurrentSession().getBookmarks().size(); i++) {
                // Tiles follow the order of getBookmarks(), and a name listed twice yields two
                // tiles. When several entries match one name, findAny picks one of them.
                final String favoriteName = AppState.getCurrentSession().getBookmarks().get(i).trim();
                // Each name in getBookmarks() must match an entry in getAccounts() whose trimmed name passes hasBookmark(), after
                // trimming and ignoring case. A name with no match gets no tile.
                final PasswordEntry boxEntry = AppState.getCurrentSession().getAccounts().stream().filter(candidate -> (AppState.getCurrentSession().hasBookmark(candidate.getName().trim()) && candidate.getName().trim().equalsIgnoreCase(favoriteName))).findAny().orElse(null);
                if (boxEntry == null) {
                    continue;
                }
                // The tile picture is the drawable named "box" followed by the number
                // TokenEncoder.randomInRange(2, 10) returns, so it can change on every rebuild.
                // getIdentifier resolves that name within this app's package.
                @SuppressLint("DefaultLocale") final String drawableName = "box" + TokenEncoder.randomInRange(2, 10).intValue();
                // Inflated with no parent, so the template's own root layout params are dropped.
                // The WRAP_CONTENT params with 4 px margins below are applied when the tile is
                // added to _mainLayout.
                @SuppressLint("InflateParams") final LinearLayout bx = (LinearLayout) LayoutInflater.from(AppState.getCurrentSession().getContext()).inflate(R.layout.favorities_template, null, false);
                final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                buttonLayoutParams.setMargins(4, 4, 4, 4);
                final TextView boxName = bx.findViewById(R.id.textView46);
                final ImageView bxImage = bx.findViewById(R.id.imageView27);
                // LayoutParams take raw pixels, so the image is 170 by 170 px whatever the screen
                // density.
                bxImage.setLayoutParams(new LinearLayout.LayoutParams(170, 170));
                // The label shows the entry's name untrimmed, while matching above used the
                // trimmed name.
                boxName.setText(boxEntry.getName());
                boxName.setSelected(true);
                boxName.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                final int id = getResources().getIdentifier(drawableName, "drawable", rootView.getContext().getPackageName());
                bxImage.setBackgroundResource(id);
                // Tapping a tile opens IncantationFragment with "incantation.json" and the matched
                // entry, the same dialog the last-box card and the recent tiles open.
                bx.setOnClickListener(arg0 -> {
                    new IncantationFragment().newInstance("incantation.json", boxEntry).show(getParentFragmentManager(), "Lottie Dialog");
                });
                // Text colour follows getDarkMode(): white when true, black otherwise.
                if (AppState.getCurrentSession().getSettings().getDarkMode()) {
                    boxName.setTextColor(Color.WHITE);
                } else {
                    boxName.setTextColor(Color.BLACK);
                }
                _mainLayout.addView(bx, buttonLayoutParams);
            }
            this.usedLayout.addView(_mainLayout);
        }
    }

    //informacion anclada, account info, cantidad de favoritos, cantidad de cajas
    ///si tiene cajas usadas muestra todo de la ultima caja usada.(logs)
    @SuppressLint("SetTextI18n")
    private void updateStats() {
        // Fills the header from getAccount() and shows the sizes of getAccounts() and getBookmarks(). The last-box card is
        // filled only when hasAccounts() is true. Called from onCreateView and again from onStart.
        final String displayName = AppState.getCurrentSession().getAccount().getDisplayName();
        this.displayNameView.setText(displayName);
        this.displayNameView.setSelected(true);
        // Both counts are plain list sizes: three entries and one bookmark show 3 and 1.
        this.boxCountView.setText(String.valueOf(AppState.getCurrentSession().getAccounts().size()));
        this.favoriteCountView.setText(String.valueOf(AppState.getCurrentSession().getBookmarks().size()));
        if (AppState.getCurrentSession().hasAccounts()) {
            final CardView lastBox = rootView.findViewById(R.id.last_box);
            lastBox.setVisibility(View.VISIBLE);
            final TextView boxTitle = rootView.findViewById(R.id.titlebox);
            final TextView boxWebsite = rootView.findViewById(R.id.sitebox);
            final ImageView goTo = rootView.findViewById(R.id.imageView26);
            // The card shows getLastAccount(), but the date below is computed separately from all
            // entries, so the title and the date need not come from the same entry.
            final PasswordEntry entry = AppState.getCurrentSession().getLastAccount();
            boxTitle.setText(entry.getName());
            boxTitle.setSelected(true);
            boxWebsite.setSelected(true);
            boxWebsite.setText(entry.getWebsite());
            // The arrow icon opens the same IncantationFragment dialog for this entry.
            goTo.setOnClickListener(arg0 -> {
                new IncantationFragment().newInstance("incantation.json", entry).show(getParentFragmentManager(), "Lottie Dialog");
            });
            final LocalDate presentDate = LocalDate.now();
            // Ranks dates after today first, today second and past dates last, and takes the
            // latest date within the winning rank. With D1 < D2 both before today, D2 is shown. If
            // any date lies after today, the latest of those wins instead. get() throws
            // NoSuchElementException when getAccounts() is empty.
            final LocalDate lastUsedDate = AppState.getCurrentSession().getAccounts().stream().map(PasswordEntry::getDate).min(Comparator.<LocalDate>comparingInt(date -> date.isAfter(presentDate) ? -1 : date.isBefore(presentDate) ? 1 : 0).thenComparing(Comparator.<LocalDate>reverseOrder())).get();
            // LocalDate.toString() prints ISO-8601 year-month-day. When hasAccounts() is false
            // this line is skipped, and lastDateView keeps its earlier text.
            this.lastDateView.setText(lastUsedDate.toString());
        }
        // The photo loads only when getAccount() has a URL; otherwise imageView3 keeps the image from its
        // layout.
        if (AppState.getCurrentSession().getAccount().getPhotoUrl() != null) {
            final ImageView imageView = rootView.findViewById(R.id.imageView3);
            // circleCropTransform crops the photo to a circle. Glide.with(this) ties the load to
            // this fragment's lifecycle.
            Glide.with(this).load(AppState.getCurrentSession().getAccount().getPhotoUrl()).apply(RequestOptions.circleCropTransform()).into(imageView);
        }
    }

    //muestra las cajas usadas recientemente
    private void showRecentBoxes() {
        // When getBookmarks() has any entries, favourites replace the recent list entirely.
        if (!AppState.getCurrentSession().getBookmarks().isEmpty()) {
            this.showFavorites();
        } else {
            if (!AppState.getCurrentSession().getAccounts().isEmpty()) {
                // Orders entries by getCounter() from highest to lowest and keeps at most eight,
                // so counters 5, 9 and 2 give tiles in the order 9, 5, 2. The sort is stable, so
                // entries with equal counters keep their getAccounts() order.
                final LinkedList<PasswordEntry> bxs = AppState.getCurrentSession().getAccounts().stream().sorted(Comparator.comparing(PasswordEntry::getCounter).reversed()).limit(8).collect(Collectors.toCollection(LinkedList::new));
                // Uses a local reference to the same row container as showFavorites, and clears it
                // before rebuilding.
                final LinearLayout usedLayout = rootView.findViewById(R.id.used);
                usedLayout.setOrientation(LinearLayout.HORIZONTAL);
                usedLayout.removeAllViews();
                usedLayout.invalidate();
                final LinearLayout _mainLayout = new LinearLayout(rootView.getContext());
                // Stops at eight tiles or at getAccountCount(), whichever is smaller. bxs.get(i) needs getAccountCount() to be
                // no larger than the size of bxs.
                for (int i = 0; i < 8; i++) {
                    if (i >= AppState.getCurrentSession().getAccountCount()) {
                        break;
                    }
                    final PasswordEntry entry = bxs.get(i);
                    // From here on each tile is built as in showFavorites: a random box drawable,
                    // a 170 px image, a text colour set by dark mode and a click that opens
                    // IncantationFragment for the entry.
                    @SuppressLint("DefaultLocale") final String drawableName = "box" + TokenEncoder.randomInRange(2, 10).intValue();
                    @SuppressLint("InflateParams") final LinearLayout bx = (LinearLayout) LayoutInflater.from(AppState.getCurrentSession().getContext()).inflate(R.layout.favorities_template, null, false);
                    final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    buttonLayoutParams.setMargins(4, 4, 4, 4);
                    final TextView boxName = bx.findViewById(R.id.textView46);
                    final ImageView bxImage = bx.findViewById(R.id.imageView27);
                    bxImage.setLayoutParams(new LinearLayout.LayoutParams(170, 170));
                    boxName.setText(entry.getName());
                    boxName.setSelected(true);
                    boxName.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    final int id = getResources().getIdentifier(drawableName, "drawable", rootView.getContext().getPackageName());
                    bxImage.setBackgroundResource(id);
                    bx.setOnClickListener(v -> {
                        new IncantationFragment().newInstance("incantation.json", entry).show(getParentFragmentManager(), "Lottie Dialog");
                    });
                    if (AppState.getCurrentSession().getSettings().getDarkMode()) {
                        boxName.setTextColor(Color.WHITE);
                    } else {
                        boxName.setTextColor(Color.BLACK);
                    }
                    _mainLayout.addView(bx, buttonLayoutParams);
                }
                usedLayout.addView(_mainLayout);
            }
        }
    }

    //permite al restore desde un archivo json buscar en el almacenamiento
    private void openFilePicker() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE offers only content that can be opened as a
        // stream, and the octet-stream type filters what the picker shows. The result returns as
        // request 42 and is imported with the current restoreMode.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        startActivityForResult(intent, 42);
    }

    //checkea el acceso a drive
    private CompletableFuture checkDriveAccess() {
        // Runs on the common fork-join pool, because runAsync gets no executor. It builds a Drive
        // client from the session credential and DriveSync.rootUrl(), then lists one page of
        // plain-text files only to prove access; the listing itself is thrown away. Callers in
        // this class drop the returned future, so whatever they do next does not wait for this
        // probe.
        return CompletableFuture.runAsync(() -> {
            final HttpTransport transport = AndroidHttp.newCompatibleTransport();
            final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            final Drive driveService = new Drive.Builder(transport, jsonFactory, AppState.getCurrentSession().getCredential())
                    .setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl())
                    .build();

            try {
                final Drive.Files.List request = driveService.files().list().setQ("mimeType='text/plain'").setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(null);
                request.execute();
            } catch (final Exception exception) {
                exception.printStackTrace();
                if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                    final int connectionStatusCode = ((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode();
                    // Dialogs must be shown on the UI thread
                    this.requireActivity().runOnUiThread(() -> this.showPlayServicesError(connectionStatusCode));
                } else if (exception instanceof UserRecoverableAuthIOException) {
                    // Launches the consent screen carried by the exception. An OK result returns
                    // as request 1001 and reruns checkSyncPrerequisites.
                    this.startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), 1001);
                } else {
                    Log.e(toString(), "The following error occurred:\n" + exception.getMessage());
                }
                // Every failure is logged once more here, whichever branch handled it above.
                Log.e(toString(), "" + exception);
            }
        });
    }

    //hace el restore desde drive
    private CompletableFuture restoreFromDrive() {
        // Pages through every plain-text file in the user's Drive space and restores from the
        // first one named exactly "xob" (case-sensitive). If no such file exists, nothing changes.
        // A failure is printed and posts the restore-failed notification.
        return CompletableFuture.runAsync(() -> {
            try {
                final HttpTransport transport = AndroidHttp.newCompatibleTransport();
                final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                final Drive driveService = new Drive.Builder(transport, jsonFactory, AppState.getCurrentSession().getCredential())
                        .setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl())
                        .build();
                String pageToken = null;
                final LinkedList<String> retrievedData = new LinkedList<>();
                do {
                    // The query asks Drive only for plain-text files in the user's drive space,
                    // and only for each file's id and name plus the next page token. A null token
                    // fetches the first page.
                    final Drive.Files.List request = driveService.files().list().setQ("mimeType='text/plain'").setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(pageToken);
                    final FileList srcFileList = request.execute();
                    for (final File srcFile : srcFileList.getFiles()) {
                        if (srcFile.getName().equals("xob")) {
                            final org.apache.commons.io.output.ByteArrayOutputStream outputStream = new org.apache.commons.io.output.ByteArrayOutputStream();
                            // The whole file is downloaded into memory before any line is read, so
                            // restoreData receives every line at once.
                            driveService.files().get(srcFile.getId()).executeMediaAndDownloadTo(outputStream);
                            // InputStreamReader without a charset decodes with the platform
                            // default.
                            final BufferedReader reader = new BufferedReader(new InputStreamReader(outputStream.toInputStream()));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                retrievedData.add(line);
                            }
                            AppState.getCurrentSession().restoreData(retrievedData);
                            // Records the Drive id of the file just restored, passing 1 as the
                            // second argument.
                            AppState.getCurrentSession().getProfile().setFileId(String.valueOf(srcFile.getId()), 1);
                            // Both local backups, "xob" and "sloot", are saved right after the
                            // restore, before the process ends.
                            AppState.getCurrentSession().saveBackup("xob");
                            AppState.getCurrentSession().saveBackup("sloot");
                            // The notification's tap relaunches Splash in a new, cleared task.
                            final Intent restarter = new Intent(getContext(), Splash.class);
                            restarter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            final PendingIntent finishIntent = PendingIntent.getActivity(getContext(), 0, restarter, 0);
                            AppState.getCurrentSession().getDriveHelper().showNotification(finishIntent, this.getString(R.string.success_results), this.getString(R.string.your_session_has_been));
                            // Ends the process right after posting the success notification. The
                            // restored state shows only when the app starts again, for example
                            // from that notification.
                            System.exit(0);
                            break;
                        }
                    }
                    pageToken = srcFileList.getNextPageToken();
                } while (pageToken != null);
            } catch (final Exception exception) {
                exception.printStackTrace();
                // Any exception from listing, downloading or restoreData lands here and posts the
                // restore-failed notification.
                AppState.getCurrentSession().getDriveHelper().showNotification(null, this.getString(R.string.restore_title_push), this.getString(R.string.restore_title_body));
            }
        });
    }

    // Sloot, then the profile, then the restore: each starts on the UI thread once the one before
    // has ended without error. Without network the first download answers empty and nothing else
    // runs.
    private void downloadInOrder(final Runnable restore) {
        final Executor ui = ContextCompat.getMainExecutor(requireContext());
        // restoreFromDrive and restoreFromDriveQuiet return at once after handing their work to
        // runAsync, so the main executor only starts them. The Runnable method reference discards
        // the futures they return.
        DriveSync.downloadSloot().ifPresent(sloot -> sloot.thenRunAsync(() -> DriveSync.downloadProfile().ifPresent(profile -> profile.thenRunAsync(restore, ui)), ui));
    }

    //hago el restore callado, sin reiniciar la app
    private CompletableFuture restoreFromDriveQuiet() {
        // Runs the same search and restore as restoreFromDrive, but posts no notification and
        // never restarts or exits; failures are only printed. The first-launch path in
        // onCreateView uses it.
        return CompletableFuture.runAsync(() -> {
            try {
                final HttpTransport transport = AndroidHttp.newCompatibleTransport();
                final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                final Drive driveService = new Drive.Builder(transport, jsonFactory, AppState.getCurrentSession().getCredential())
                        .setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl())
                        .build();
                String pageToken = null;
                final LinkedList<String> retrievedData = new LinkedList<>();
                pages:
                do {
                    final Drive.Files.List request = driveService.files().list().setQ("mimeType='text/plain'").setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(pageToken);
                    final FileList srcFileList = request.execute();
                    for (final File srcFile : srcFileList.getFiles()) {
                        if (srcFile.getName().equals("xob")) {
                            final org.apache.commons.io.output.ByteArrayOutputStream outputStream = new org.apache.commons.io.output.ByteArrayOutputStream();
                            driveService.files().get(srcFile.getId()).executeMediaAndDownloadTo(outputStream);
                            final BufferedReader reader = new BufferedReader(new InputStreamReader(outputStream.toInputStream()));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                retrievedData.add(line);
                            }
                            AppState.getCurrentSession().restoreData(retrievedData);
                            AppState.getCurrentSession().getProfile().setFileId(String.valueOf(srcFile.getId()), 1);
                            AppState.getCurrentSession().saveBackup("xob");
                            AppState.getCurrentSession().saveBackup("sloot");
                            // Leaves the paging too, so only the first file named "xob" is applied.
                            break pages;
                        }
                    }
                    pageToken = srcFileList.getNextPageToken();
                } while (pageToken != null);
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
        });
    }

    public void setupClickListeners() {
        // A tap on the main layout only runs the shake animation and has no other effect.
        this.mainLayout.setOnClickListener(view -> ShakeAnimator.shake(this.mainLayout, 20, 5));

        // Pull-to-refresh syncs to Drive. Without network, or with no entries, it only shows a
        // toast; otherwise it probes access, saves the profile and both backups, and uploads them.
        // The finally block stops the spinner even when a step throws.
        this.swipeRefresh.setOnRefreshListener(() -> {
            Toast toast = null;

            try {
                // Here the steps run inline in the refresh callback. The sync dialog instead moves
                // the exportProfile() and saveBackup() calls off the thread.
                if (AppState.isNetworkAvailable(this.getContext())) {
                    // The entry check comes before anything is saved, so an empty list uploads
                    // nothing and shows up_to_date.
                    if (!AppState.getCurrentSession().getAccounts().isEmpty()) {
                        this.checkDriveAccess();
                        AppState.getCurrentSession().getSettings().exportProfile();
                        AppState.getCurrentSession().saveBackup("xob");
                        AppState.getCurrentSession().saveBackup("sloot");
                        DriveSync.uploadSloot(getContext());
                        DriveSync.uploadProfile(getContext());
                        // Unlike the other two uploads, this one also gets the refresh view and
                        // the main layout.
                        DriveSync.uploadXobAndRefresh(getContext(), this.swipeRefresh, this.mainLayout);
                    } else {
                        toast = Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.up_to_date), Toast.LENGTH_SHORT);
                    }
                } else {
                    toast = Toast.makeText(AppState.getCurrentSession().getContext(), AppState.getCurrentSession().getContext().getString(R.string.no_network), Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.swipeRefresh.setRefreshing(false);
            }
        });


        // A long press shows a tooltip above the button and returns true, which consumes the
        // gesture so no click follows it. The five tooltip listeners differ only in anchor and
        // text. 4000L is the close-policy timeout in milliseconds; the delays and width are passed
        // to the library as they stand.
        syncButton.setOnLongClickListener(view -> {
            final Context context = getContext();
            final it.sephiroth.android.library.tooltip.Tooltip.Builder toolTipBuilder = new it.sephiroth.android.library.tooltip.Tooltip.Builder(101);
            toolTipBuilder.anchor(syncButton, it.sephiroth.android.library.tooltip.Tooltip.Gravity.TOP);
            final it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy policy = new it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy();
            policy.insidePolicy(true, false);
            policy.outsidePolicy(true, false);
            toolTipBuilder.closePolicy(policy, 4000L);
            toolTipBuilder.activateDelay(900L);
            toolTipBuilder.showDelay(400L);
            toolTipBuilder.text(getString(R.string.sync_tip));
            toolTipBuilder.maxWidth(600);
            toolTipBuilder.withArrow(true);
            toolTipBuilder.withOverlay(true);
            toolTipBuilder.build();
            it.sephiroth.android.library.tooltip.Tooltip.make(context, toolTipBuilder).show();
            return true;
        });

        this.syncButton.setOnClickListener(v -> {

            // The sync button asks for confirmation first, and No only dismisses the dialog. Yes
            // runs the same network and entry checks and uploads as pull-to-refresh, but has no
            // try block and does not touch the refresh spinner itself.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.confirmation));
            // Set other dialog properties
            builder.setIcon(R.drawable.sync_icon);
            builder.setMessage(getString(R.string.sync_boxes));
            builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                Toast toast = null;

                if (AppState.isNetworkAvailable(this.getContext())) {
                    if (!AppState.getCurrentSession().getAccounts().isEmpty()) {
                        // The access probe is not awaited, so it runs alongside the saves and
                        // uploads.
                        this.checkDriveAccess();
                        // Awaited, so the uploads below send what these three calls
                        // saved.
                        CompletableFuture.runAsync(() -> {
                            AppState.getCurrentSession().getSettings().exportProfile();
                            AppState.getCurrentSession().saveBackup("xob");
                            AppState.getCurrentSession().saveBackup("sloot");

                        }).join();
                        DriveSync.uploadSloot(getContext());
                        DriveSync.uploadProfile(getContext());
                        DriveSync.uploadXobAndRefresh(getContext(), this.swipeRefresh, this.mainLayout);


                    } else {
                        toast = Toast.makeText(AppState.getCurrentSession().getContext(),
                                AppState.getCurrentSession().getContext().getString(R.string.up_to_date),
                                Toast.LENGTH_SHORT);

                    }
                } else {
                    toast = Toast.makeText(AppState.getCurrentSession().getContext(),
                            AppState.getCurrentSession().getContext().getString(R.string.no_network),
                            Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.show();
                }
            });
            builder.setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss());
            builder.show();
        });

        this.passwordButton.setOnClickListener(arg0 -> {
            // Replaces whatever fills R.id.flcontent with a new MakerFragment. The transaction is
            // not added to the back stack, so Back does not undo it.
            final MakerFragment maker = new MakerFragment();
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, maker);
            transaction.commit();
        });

        // The same tooltip as the sync button, with the password_maker text.
        this.passwordButton.setOnLongClickListener(view -> {
            final Context context = getContext();
            final it.sephiroth.android.library.tooltip.Tooltip.Builder toolTipBuilder = new it.sephiroth.android.library.tooltip.Tooltip.Builder(101);
            toolTipBuilder.anchor(passwordButton, it.sephiroth.android.library.tooltip.Tooltip.Gravity.TOP);
            final it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy policy = new it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy();
            policy.insidePolicy(true, false);
            policy.outsidePolicy(true, false);
            toolTipBuilder.closePolicy(policy, 4000L);
            toolTipBuilder.activateDelay(900L);
            toolTipBuilder.showDelay(400L);
            toolTipBuilder.text(getString(R.string.password_maker));
            toolTipBuilder.maxWidth(600);
            toolTipBuilder.withArrow(true);
            toolTipBuilder.withOverlay(true);
            toolTipBuilder.build();
            it.sephiroth.android.library.tooltip.Tooltip.make(context, toolTipBuilder).show();
            return true;
        });

        this.restoreButton.setOnClickListener(v -> {
            // Restore also asks for confirmation first, and No only dismisses the dialog.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.confirmation));
            // Set other dialog properties
            builder.setIcon(R.drawable.ic_restore_black_24dp);
            builder.setMessage(getString(R.string.restore_from_gdrive));
            builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                // restoreFromDrive ends the process once it applies a file named "xob", so it
                // runs after the other two downloads.
                checkDriveAccess();
                // checkDriveAccess above is not awaited, so the downloads can start before the
                // probe finishes.
                downloadInOrder(this::restoreFromDrive);
            });
            builder.setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss());
            builder.show();
        });

        this.restoreButton.setOnLongClickListener(view -> {
            final Context context = getContext();
            final it.sephiroth.android.library.tooltip.Tooltip.Builder toolTipBuilder = new it.sephiroth.android.library.tooltip.Tooltip.Builder(101);
            toolTipBuilder.anchor(restoreButton, it.sephiroth.android.library.tooltip.Tooltip.Gravity.TOP);
            final it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy policy = new it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy();
            policy.insidePolicy(true, false);
            policy.outsidePolicy(true, false);
            toolTipBuilder.closePolicy(policy, 4000L);
            toolTipBuilder.activateDelay(900L);
            toolTipBuilder.showDelay(400L);
            toolTipBuilder.text(getString(R.string.restore_tip));
            toolTipBuilder.maxWidth(600);
            toolTipBuilder.withArrow(true);
            toolTipBuilder.withOverlay(true);
            toolTipBuilder.build();
            it.sephiroth.android.library.tooltip.Tooltip.make(context, toolTipBuilder).show();
            return true;
        });

        // Export asks for confirmation, then requests the storage permissions on the activity
        // under code 3. That call returns at once, so the document picker opens without waiting
        // for the answer. The answer goes to the activity rather than to this fragment.
        this.exportButton.setOnClickListener(vw -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.confirmation));
            // Set other dialog properties
            builder.setIcon(R.drawable.ic_launch_black_24dp);
            builder.setMessage(getString(R.string.export_json));
            builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                androidx.core.app.ActivityCompat.requestPermissions(this.getActivity(), new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 3);
                // Export requires hasAccounts() to be true, the same condition that shows the last-box card.
                if (AppState.getCurrentSession().hasAccounts()) {
                    final Intent file_chooser = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    file_chooser.addCategory(Intent.CATEGORY_OPENABLE);
                    file_chooser.setType("application/octet-stream");
                    // ACTION_CREATE_DOCUMENT lets the user choose where to save, and xob.json is
                    // only the suggested name. The chosen URI returns as request 101, where
                    // exportAccounts writes to it.
                    file_chooser.putExtra(Intent.EXTRA_TITLE, "xob.json");
                    startActivityForResult(file_chooser, 101);
                } else {
                    Toast.makeText(getContext(), this.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss());
            builder.show();
        });
        // The same tooltip as the sync button, with the export text.
        this.exportButton.setOnLongClickListener(view -> {
            final Context context = getContext();
            final it.sephiroth.android.library.tooltip.Tooltip.Builder toolTipBuilder = new it.sephiroth.android.library.tooltip.Tooltip.Builder(101);
            toolTipBuilder.anchor(exportButton, it.sephiroth.android.library.tooltip.Tooltip.Gravity.TOP);
            final it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy policy = new it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy();
            policy.insidePolicy(true, false);
            policy.outsidePolicy(true, false);
            toolTipBuilder.closePolicy(policy, 4000L);
            toolTipBuilder.activateDelay(900L);
            toolTipBuilder.showDelay(400L);
            toolTipBuilder.text(getString(R.string.export_in_json_tip));
            toolTipBuilder.maxWidth(600);
            toolTipBuilder.withArrow(true);
            toolTipBuilder.withOverlay(true);
            toolTipBuilder.build();
            it.sephiroth.android.library.tooltip.Tooltip.make(context, toolTipBuilder).show();
            return true;
        });
        // The same tooltip as the sync button, with the import text.
        this.importButton.setOnLongClickListener(view -> {
            final Context context = getContext();
            final it.sephiroth.android.library.tooltip.Tooltip.Builder toolTipBuilder = new it.sephiroth.android.library.tooltip.Tooltip.Builder(101);
            toolTipBuilder.anchor(importButton, it.sephiroth.android.library.tooltip.Tooltip.Gravity.TOP);
            final it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy policy = new it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy();
            policy.insidePolicy(true, false);
            policy.outsidePolicy(true, false);
            toolTipBuilder.closePolicy(policy, 4000L);
            toolTipBuilder.activateDelay(900L);
            toolTipBuilder.showDelay(400L);
            toolTipBuilder.text(getString(R.string.import_in_json_tip));
            toolTipBuilder.maxWidth(600);
            toolTipBuilder.withArrow(true);
            toolTipBuilder.withOverlay(true);
            toolTipBuilder.build();
            it.sephiroth.android.library.tooltip.Tooltip.make(context, toolTipBuilder).show();
            return true;
        });

        // One dialog offers both import modes: the positive button merges (restoreMode 1) and the
        // negative one clears and sets (restoreMode 2). Each requests storage permissions and
        // opens the file picker. Dismissing the dialog any other way leaves restoreMode unchanged.
        this.importButton.setOnClickListener(v -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.restore_from_json));
            // Set other dialog properties
            builder.setIcon(R.drawable.ic_file_download_black_24dp);
            builder.setMessage(getString(R.string.message_restore));
            builder.setPositiveButton(getString(R.string.merge), (dialog, id) -> {
                androidx.core.app.ActivityCompat.requestPermissions(this.getActivity(), new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 3);
                // Set before openFilePicker, so request 42 in onActivityResult reads the mode that
                // matches this button.
                this.restoreMode = 1;//mezclar
                this.openFilePicker();

            });
            builder.setNegativeButton(getString(R.string.clear_and_set), (dialog, id) -> {//borrar y setear
                androidx.core.app.ActivityCompat.requestPermissions(this.getActivity(), new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 3);
                this.restoreMode = 2;
                this.openFilePicker();
            });
            builder.show();
        });
        // Starts the guided tour on every tap of the help item; returning true marks the menu
        // event handled.
        this.helpMenuItem.setOnMenuItemClickListener(menuItem -> {
            this.startTutorial();
            return true;
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * Must run after rootView is inflated. It caches the views the other methods write to, and
     * hides the scroll bars of the favourites row and the main scroll view.
     */
    public void bindViews() {
        this.syncButton = rootView.findViewById(R.id.floatingActionButton2);
        this.passwordButton = rootView.findViewById(R.id.make_password);
        this.restoreButton = rootView.findViewById(R.id.floatingActionButton);
        this.exportButton = rootView.findViewById(R.id.export);
        this.importButton = rootView.findViewById(R.id.importt);
        this.swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        this.swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        this.mainLayout = rootView.findViewById(R.id.principal_layout);
        final HorizontalScrollView favoritesScroll = rootView.findViewById(R.id.fav);
        favoritesScroll.setVerticalScrollBarEnabled(false);
        favoritesScroll.setHorizontalScrollBarEnabled(false);
        final ScrollView mainScroll = rootView.findViewById(R.id.scrollView3);
        mainScroll.setVerticalScrollBarEnabled(false);
        mainScroll.setHorizontalScrollBarEnabled(false);
        this.displayNameView = rootView.findViewById(R.id.textView14);
        this.boxCountView = rootView.findViewById(R.id.textView13);
        this.lastDateView = rootView.findViewById(R.id.textView32);
        this.favoriteCountView = rootView.findViewById(R.id.textView17);
        final ImageView favoriteIcon = rootView.findViewById(R.id.imageView12);
        // imageView12 shows favorite_mark when getBookmarks() has entries.
        if (!AppState.getCurrentSession().getBookmarks().isEmpty()) {
            favoriteIcon.setImageResource(R.drawable.favorite_mark);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 30 user-log export, 42 import file, 101 export file, 1000 account
        // chooser, 1001 Drive consent, 1002 Play Services dialog. Any other code falls through
        // with no action.
        switch (requestCode) {
            case 30:
                // Requests 30 and 42 check only for missing data, not for resultCode.
                if (data == null) {
                    return;
                }
                // Writes the user log to the chosen URI, then posts a results notification that
                // has no tap action.
                UserLogService.exportUsersLog(data.getData(), this.getContext());
                AppState.getCurrentSession().getDriveHelper().showNotification(null, getContext().getString(R.string.results), getContext().getString(R.string.result_notification));
                break;
            case 42:
                if (data == null) {
                    return;
                }
                final Uri uri = data.getData();
                // importAccounts reads the chosen file with the mode set by the import dialog and
                // reports success. On success the screen is refreshed first, then the "xob" backup
                // is saved and xob and sloot are uploaded. On failure only the restore-failed
                // notification appears.
                if (AppState.getCurrentSession().importAccounts(uri, this.restoreMode)) {
                    this.updateStats();
                    this.showRecentBoxes();
                    AppState.getCurrentSession().saveBackup("xob");
                    DriveSync.uploadXob(getContext());
                    DriveSync.uploadSloot(getContext());
                } else {
                    AppState.getCurrentSession().getDriveHelper().showNotification(null, this.getString(R.string.restore_title_push), this.getString(R.string.restore_title_body));
                }
                break;
            case 101:
                // Export runs only when the picker returns RESULT_OK with data.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    return;
                }
                AppState.getCurrentSession().exportAccounts(data.getData());
                AppState.getCurrentSession().getDriveHelper().showNotification(null, getContext().getString(R.string.results), getContext().getString(R.string.result_notification));
                break;
            case 1000:
                // The chosen account name is saved under the profile name, the key
                // pickGoogleAccount reads, and is then applied to the credential. A cancel,
                // missing extras or a missing name returns without running the checks again.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        final SharedPreferences settings = this.getActivity().getPreferences(Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putString(AppState.getCurrentSession().getProfile().getName(), accountName);
                        editor.apply();
                        AppState.getCurrentSession().getCredential().setSelectedAccountName(accountName);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                this.checkSyncPrerequisites();
                break;
            case 1001:
                // After Drive consent succeeds, the whole check chain runs again from the start;
                // request 1002 below does the same.
                if (resultCode == Activity.RESULT_OK) {
                    this.checkSyncPrerequisites();
                }
                break;
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    this.checkSyncPrerequisites();
                } else {
                    Log.e(toString(), "This app requires Google Play Services. Please install " + "Google Play Services on your device and relaunch this app.");
                }
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's menu is never created, and because onCreateOptionsMenu
        // wires every listener, no button on the screen would respond.
        this.setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.home_appbar, menu);
        this.helpMenuItem = menu.findItem(R.id.app_bar_help);
        // Listeners are wired here because helpMenuItem exists only after the menu is inflated. If
        // the menu is recreated, the listeners are wired again, and each setter replaces the
        // previous listener.
        this.setupClickListeners();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_home, container, false);
        this.bindViews();
        // The prerequisite checks can open a dialog, the account chooser or a permission request
        // before the stats are filled in.
        this.checkSyncPrerequisites();
        this.updateStats();
        final SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
        // first_launch defaults to true and is cleared before anything else, so this branch runs
        // only until the flag is first written. It opens Introduction and finishes the host
        // activity. It still starts the ordered Drive downloads and the quiet restore.
        if (sharedPreferences.getBoolean("first_launch", true)) {
            sharedPreferences.edit().putBoolean("first_launch", false).apply();
            this.startActivity(new Intent(this.getContext(), Introduction.class));
            getActivity().finish();
            this.downloadInOrder(this::restoreFromDriveQuiet);
        }
        return this.rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every permission result to EasyPermissions together with this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStart() {
        // Stats and tiles are refreshed each time the fragment starts, so changes made on other
        // screens show on return. The tile row is built only from here and after an import.
        this.updateStats();
        this.showRecentBoxes();
        super.onStart();
    }


}
