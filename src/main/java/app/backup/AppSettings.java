package app.backup;

import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

/**
 * The AppSettings class manages the application's settings and preferences.
 * It includes settings for animations, auto-close behavior, dark mode,
 * fingerprint authentication, and auto-copy functionality.
 */
public class AppSettings {

    private boolean animations;
    private boolean autoClose;
    private boolean darkMode;
    private boolean fingerprint;
    private boolean autoCopy;

    /**
     * Constructor to initialize default settings for the application.
     */
    public AppSettings() {
        // These defaults equal the fallbacks in loadPreferences, so settings look the same before
        // and after the first load when no preferences are saved.
        this.animations = true;
        this.darkMode = false;
        this.fingerprint = false;
        this.autoClose = false;
        this.autoCopy = true;
    }

    /**
     * Sets the state of the animations setting.
     *
     * @param animations The state of the animations to be set (true or false).
     */
    public void setAnimations( boolean animations ) {
        this.animations = animations;
    }

    /**
     * Retrieves the current state of the animations setting.
     *
     * @return The current state of the animations (true or false).
     */
    public boolean getAnimations() {
        return this.animations;
    }

    /**
     * Sets the state of the auto-close setting.
     *
     * @param autoClose The state of the auto-close feature to be set (true or false).
     */
    public void setAutoClose( boolean autoClose ) {
        this.autoClose = autoClose;
    }

    /**
     * Retrieves the current state of the auto-close setting.
     *
     * @return The current state of the auto-close feature (true or false).
     */
    public boolean getAutoClose() {
        return this.autoClose;
    }

    /**
     * Sets the state of the auto-copy setting.
     *
     * @param autoCopy The state of the auto-copy feature to be set (true or false).
     */
    public void setAutoCopy( boolean autoCopy ) {
        this.autoCopy = autoCopy;
    }

    /**
     * Retrieves the current state of the auto-copy setting.
     *
     * @return The current state of the auto-copy feature (true or false).
     */
    public boolean getAutoCopy() {
        return this.autoCopy;
    }

    /**
     * Sets the state of the dark mode setting.
     *
     * @param darkMode The state of dark mode to be set (true or false).
     */
    public void setDarkMode( boolean darkMode ) {
        this.darkMode = darkMode;
    }

    /**
     * Retrieves the current state of the dark mode setting.
     *
     * @return The current state of dark mode (true or false).
     */
    public boolean getDarkMode() {
        return this.darkMode;
    }

    /**
     * Sets the state of the fingerprint authentication setting.
     *
     * @param fingerprints The state of fingerprint authentication to be set (true or false).
     */
    public void setFingerprint( boolean fingerprints ) {
        this.fingerprint = fingerprints;
    }

    /**
     * Retrieves the current state of the fingerprint authentication setting.
     *
     * @return The current state of fingerprint authentication (true or false).
     */
    public boolean getFingerprint() {
        return this.fingerprint;
    }

    /**
     * Loads the user's preferences from shared preferences and updates the settings accordingly.
     */
    public void loadPreferences() {
        // Requires an active AppState session for its context. The defaults match the constructor,
        // and the animations flag is stored under "lottie".
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( AppState.getCurrentSession().getContext() );
        this.fingerprint = sharedPreferences.getBoolean( "fingerprint", false );
        this.animations = sharedPreferences.getBoolean( "lottie", true );
        this.darkMode = sharedPreferences.getBoolean( "dark_mode", false );
        this.autoClose = sharedPreferences.getBoolean( "auto_close", false );
        this.autoCopy = sharedPreferences.getBoolean( "auto_copy", true );
    }

    /**
     * Exports the user's profile settings to a JSON file.
     *
     * This method deletes any "profile.json" in the external Downloads files directory,
     * then writes a JSON representation of the current settings to "profile.json"
     * in the "dir" folder of the internal files directory.
     */
    public void exportProfile() {
        try {
            File fileToWrite = new File( AppState.getCurrentSession().getContext().getExternalFilesDir( Environment.DIRECTORY_DOWNLOADS ), "profile.json" );
            if ( fileToWrite.exists() ) {
                fileToWrite.delete();
            }
            JSONObject outcome = new JSONObject();
            // The JSON keys here differ from the shared-preference keys read by loadPreferences,
            // e.g. "animations" versus "lottie" and "fingerprints" versus "fingerprint".
            outcome.put( "info", "These data is from HighboxApp" );
            outcome.put( "darkMode", getDarkMode() );
            outcome.put( "fingerprints", this.fingerprint );
            outcome.put( "animations", this.animations );
            outcome.put( "autoClose", this.autoClose );
            outcome.put( "autoCopy", this.autoCopy );
            try {
                File dir = new File( AppState.getCurrentSession().getContext().getFilesDir(), "dir" );
                if ( !dir.exists() ) {
                    // mkdir creates one level, which is enough because the app files directory
                    // already exists.
                    dir.mkdir();
                }
                File file = new File( dir, "profile.json" );
                if ( file.exists() ) {
                    file.delete();
                }
                try ( FileWriter writer = new FileWriter( file ) ) {
                    writer.append( outcome.toString() );
                    writer.flush();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
