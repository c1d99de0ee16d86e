/*
 * Composes a derived password the same way as the maker screen and saves it as a PasswordEntry in
 * the current session. It then writes both backups and uploads them to Drive. The add menu item
 * triggers savePassword, which validates all five fields, rejects a duplicate title and builds the
 * entry with the chosen encoding index and today's date. Finally it clears the form and shows the
 * result in a QR dialog. Listeners, and the title field itself, are wired only once
 * onCreateOptionsMenu runs, after onCreateView has bound the other views.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.animation.ShakeAnimator;
import app.encoding.IdEncoder;
import app.encoding.TokenEncoder;
import app.backup.PasswordEntry;
import app.backup.DriveSync;
import app.backup.AppState;
import app.dialog.QrDialogFragment;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.tools.PasswordStats;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.textfield.TextInputEditText;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.time.LocalDate;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/*
 Compose a password and save it with its name, category and website.
*/
@SuppressWarnings("FieldCanBeLocal")
public class PushFragment extends Fragment {
  private View rootView;
  private EditText nameInput;
  private TextInputEditText passwordInput;
  private EditText titleInput;
  private TextView propertiesView, resultView;
  private RadioButton ninjaRadio, defaultRadio, pirateRadio;
  private MenuItem addBoxItem;

   /**
    * Shows the Play services resolution dialog for the given status; 1002 is the request code
    * passed with it.
    */
   private void showPlayServicesError(int connectionStatusCode) {
    final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    Dialog dialog =
        GoogleApiAvailability.getInstance()
            .getErrorDialog(
                getActivity(),
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
    dialog.show();
  }

  /**
   * Order matters: the password is generated before the inputs are cleared. Clearing fires the
   * watcher, and the generator would then return empty.
   */
  private void savePassword() {
    try {
      // Runs on another thread and returns at once, so the save below goes ahead without waiting
      // for the Drive check.
      checkDriveAccess();
      TextInputEditText category = rootView.findViewById(R.id.editText4);
      TextInputEditText password = rootView.findViewById(R.id.etPassword);
      TextInputEditText website = rootView.findViewById(R.id.editText);
      // Only the title is trimmed before the emptiness test, so a name, category or website made
      // of spaces passes.
      if (titleInput.getText().toString().trim().length() == 0
          || Objects.requireNonNull(category.getText()).length() == 0
          || nameInput.getText().length() == 0
          || password.length() == 0
          || website.getText().length() == 0) {
        Toast.makeText(rootView.getContext(), getString(R.string.fill_form), Toast.LENGTH_LONG)
            .show();
        ShakeAnimator.shake(rootView.findViewById(R.id.form), 20, 5);
      } else if (!AppState.isValidUrl(Objects.requireNonNull(website.getText()).toString())) {
        Toast.makeText(rootView.getContext(), getString(R.string.invalid_website), Toast.LENGTH_LONG)
            .show();
      } else {
        // Titles must be unique: the trimmed title is compared exactly, case included, with every
        // saved entry name.
        if (AppState.getCurrentSession()
            .getAccounts()
            .stream()
            .map(PasswordEntry::getName)
            .anyMatch(titleInput.getText().toString().trim()::equals)) {
          Toast.makeText(rootView.getContext(), getString(R.string.name_already), Toast.LENGTH_LONG)
              .show();
          ShakeAnimator.shake(rootView.findViewById(R.id.form), 20, 5);
        } else {
          // This index is stored in the entry: 2 for ninja, 1 for pirate and 0 for default, which
          // is also used when no radio is checked.
          int encodeMethod;
          if (ninjaRadio.isChecked()) {
            encodeMethod = 2;
          } else if (pirateRadio.isChecked()) {
            encodeMethod = 1;
          } else {
            encodeMethod = 0;
          }
          // The date is stored via LocalDate.toString, the ISO yyyy-MM-dd form.
          final PasswordEntry box =
              new PasswordEntry(
                  titleInput.getText().toString().trim(),
                  nameInput.getText().toString(),
                  category.getText().toString(),
                  encodeMethod,
                  Objects.requireNonNull(website.getText()).toString(),
                  LocalDate.now().toString(),
                  "0");
          final String generatedPassword = generatePassword();
          box.setMaster(AppState.getCurrentSession().getAccount().getDisplayName());
          // The entry joins the session list before both backups are written and uploaded, so they
          // include it.
          AppState.getCurrentSession().addAccount(box);
          AppState.getCurrentSession().saveBackup("xob");
          AppState.getCurrentSession().saveBackup("sloot");
          DriveSync.uploadXob(getContext());
          DriveSync.uploadSloot(getContext());
          // Copies the generated password, not the inputs, and only when auto-copy is enabled in
          // settings.
          if (AppState.getCurrentSession().getSettings().getAutoCopy()) {
            final ClipboardManager clipboard =
                (ClipboardManager)
                    rootView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText("copy", generatedPassword);
            Objects.requireNonNull(clipboard).setPrimaryClip(clip);
          }
          final InputMethodManager imm =
              ((InputMethodManager)
                  Objects.requireNonNull(
                      rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)));
          Objects.requireNonNull(imm).hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
          titleInput.setText("");
          category.setText("");
          nameInput.setText("");
          password.setText("");
          website.setText("");
          resultView.setText("");
          // Resets to the same default algorithm that bindViews selects.
          pirateRadio.setChecked(false);
          defaultRadio.setChecked(false);
          ninjaRadio.setChecked(true);
          // Shows the generated password in a dialog together with the named animation asset.
          QrDialogFragment resultDialog = new QrDialogFragment();
          resultDialog
              .newInstance("incantation_result.json", generatedPassword)
              .show(getParentFragmentManager(), "Lottie Dialog");
        }
      }
    } catch (Exception e) {
      // Any failure in the save path is only logged, and the form is left as it was at that point.
      e.printStackTrace();
      Log.v("ERROR: ", String.valueOf(e.getMessage()));
    }
  }

  /**
   * Uses the same derivation as the maker screen: the result is empty unless both password and
   * name are non-empty, and the int arithmetic wraps on overflow. For example, password "a" (97)
   * and name "b" (98) give a seed of 97*98=9506.
   */
  private String generatePassword() {
    if (Objects.requireNonNull(passwordInput.getText()).toString().length() >= 1
        && nameInput.getText().toString().length() >= 1) {
      if (pirateRadio.isChecked()) {
        int seed =
            passwordInput.getText().toString().chars().sum()
                * nameInput.getText().toString().chars().sum();
        int key =
            passwordInput.getText().toString().hashCode()
                * nameInput.getText().toString().hashCode();
        TokenEncoder mgen = new TokenEncoder(seed, key);
        return mgen.encodeSeed();
      } else if (ninjaRadio.isChecked()) {
        int seed =
            passwordInput.getText().toString().chars().sum()
                * nameInput.getText().toString().chars().sum();
        // Ninja mode adds the two hashes instead of multiplying them.
        int key =
            passwordInput.getText().toString().hashCode() + nameInput.getText().toString().hashCode();
        IdEncoder gen = new IdEncoder(key, seed);
        return gen.encode(key + seed);
      } else if (defaultRadio.isChecked()) {
        int seed =
            passwordInput.getText().toString().chars().sum()
                * nameInput.getText().toString().chars().sum();
        int key =
            passwordInput.getText().toString().hashCode()
                * nameInput.getText().toString().hashCode();
        TokenEncoder gen = new TokenEncoder(seed, key);
        return gen.encodePair(passwordInput.getText().toString(), nameInput.getText().toString());
      }
    }
    return "";
  }

  private void checkDriveAccess() {
    // Uses the default async executor; exceptions inside apiCall are handled there and never reach
    // the caller.
    CompletableFuture.runAsync(this::apiCall);
  }

  /**
   * Builds a Drive client from the session credential and lists plain-text files only to see
   * whether the call succeeds; the result is discarded.
   */
  private void apiCall() {
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    Drive service =
        new Drive.Builder(httpTransport, jsonFactory, AppState.getCurrentSession().getCredential())
            .setApplicationName("Highbox").setRootUrl(DriveSync.rootUrl())
            .build();
    try {
      service
          .files()
          .list()
          .setQ("mimeType='text/plain'")
          .setSpaces("drive")
          .setFields("nextPageToken, files(id, name)")
          .setPageToken(null)
          .execute();
    } catch (Exception exception) {
      exception.printStackTrace();
      // Each recoverable case gets its own UI: either a Play services dialog, or the auth intent
      // started with request code 1001 so the user can grant access.
      if (exception instanceof GooglePlayServicesAvailabilityIOException) {
        final int connectionStatusCode =
            ((GooglePlayServicesAvailabilityIOException) exception)
                .getConnectionStatusCode();
        // Dialogs must be shown on the UI thread
        requireActivity().runOnUiThread(() -> showPlayServicesError(connectionStatusCode));
      } else if (exception instanceof UserRecoverableAuthIOException) {
        startActivityForResult(
            ((UserRecoverableAuthIOException) exception).getIntent(),
            1001);
      } else {
        Log.e(
            this.toString(),
            "The following error occurred:\n" + exception.getMessage());
      }
      // Logged for every failure, in addition to the handling above.
      Log.e(this.toString(), "" + exception);
    }
  }

  /**
   * Set up the listeners of the add menu item, the inputs and the algorithm buttons.
   */
  public void setupListeners() {
    // Saving happens from the menu item, so nothing can be saved until the options menu exists.
    addBoxItem.setOnMenuItemClickListener(
        item -> {
          savePassword();
          return true;
        });
    final TextWatcher editWatcher =
        new TextWatcher() {
          @SuppressLint("DefaultLocale")
          public void afterTextChanged(Editable s) {
            String generatedPassword = generatePassword();
            resultView.setText(String.valueOf(generatedPassword));
            if (generatedPassword.length() > 0) {
              PasswordStats passwordStats = new PasswordStats(generatedPassword);
              propertiesView.setText(passwordStats.toString());
            } else propertiesView.setText(getString(R.string.test_tesr));
          }

          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
    nameInput.addTextChangedListener(editWatcher);
    passwordInput.addTextChangedListener(editWatcher);
    // titleInput is first bound here, so savePassword depends on setupListeners having run.
    titleInput = rootView.findViewById(R.id.editText3);
    titleInput.setOnFocusChangeListener(
        (v, hasFocus) -> {
          // Hides the keyboard when the title field loses focus.
          if (!hasFocus) {
            final InputMethodManager imm =
                ((InputMethodManager)
                    Objects.requireNonNull(
                        rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)));
            Objects.requireNonNull(imm).hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
          }
        });
    pirateRadio.setOnClickListener(this::onAlgorithmSelected);
    defaultRadio.setOnClickListener(this::onAlgorithmSelected);
    ninjaRadio.setOnClickListener(this::onAlgorithmSelected);
  }

  /** Set up the callback method when the user select an algorithm. */
  public void onAlgorithmSelected(View view) {
    RadioButton b = (RadioButton) view;
    // Only a checked button regenerates, updating the result and stats as the text watcher does.
    if (b.isChecked()) {
      String generatedPassword = generatePassword();
      resultView.setText(String.valueOf(generatedPassword));
      if (generatedPassword.length() > 0) {
        PasswordStats passwordStats = new PasswordStats(generatedPassword);
        propertiesView.setText(passwordStats.toString());
      } else propertiesView.setText(getString(R.string.test_tesr));
    }
  }


  public void bindViews() {
    ninjaRadio = rootView.findViewById(R.id.radio_ninjas);
    defaultRadio = rootView.findViewById(R.id.radio_default);
    pirateRadio = rootView.findViewById(R.id.radio_pirates);
    // Ninja is preselected each time the view is created.
    ninjaRadio.setChecked(true);
    nameInput = rootView.findViewById(R.id.editText2);
    passwordInput = rootView.findViewById(R.id.etPassword);
    resultView = rootView.findViewById(R.id.textView2);
    resultView.setText("");
    resultView.setSelected(true);
    propertiesView = rootView.findViewById(R.id.properties);
    HorizontalScrollView mHorizontalScrollView = rootView.findViewById(R.id.horview);
    mHorizontalScrollView.setVerticalScrollBarEnabled(false);
    mHorizontalScrollView.setHorizontalScrollBarEnabled(false);
    ScrollView sv = rootView.findViewById(R.id.scrollView2);
    sv.setVerticalScrollBarEnabled(false);
    sv.setHorizontalScrollBarEnabled(false);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Required for onCreateOptionsMenu, which is where setupListeners is called.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.push_appbar, menu);
    addBoxItem = menu.findItem(R.id.add_box);
    setupListeners();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
   // Only binds views here; listeners wait for the menu because they need addBoxItem.
   rootView = inflater.inflate(R.layout.fragment_push, container, false);
    bindViews();
    return rootView;
  }
}
