package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.tools.FileStorage;
import com.zalrelia.danielrosillo.bookmanager.tools.NotificationHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the profile, account list, bookmarks and Google credentials. It persists them to
 * line-based backup files, JSON exports and shared preferences.
 */
public class BackupManager{

    private final Context context;
    private final FileStorage storage;
    private AccountData profile;
    private final LinkedList<PasswordEntry> accounts;
    private GoogleSignInAccount account;
    private GoogleAccountCredential credential;
    private final NotificationHelper driveHelper;
    private AppSettings settings;
    private final LinkedList<String> bookmarks;



    public BackupManager(Context context){
        this.context = context;
        this.storage = new FileStorage(context);
        this.profile = new AccountData( "default name" );
        this.accounts = new LinkedList<>();
        this.driveHelper = new NotificationHelper( context );
        this.settings = new AppSettings();
        this.bookmarks = new LinkedList<>();
    }


    /**
     * Reads the JSON array produced by exportAccounts using the same keys. One missing key or bad
     * value returns null for the whole input, never a partial list.
     */
    private LinkedList<PasswordEntry> parseAccounts( String content ) {
        try {
            JSONArray jsonArray = new JSONArray( content );
            LinkedList<PasswordEntry> accounts = new LinkedList<>();
            for ( int i = 0; i < jsonArray.length(); i++ ) {
                JSONObject accountJson = jsonArray.getJSONObject( i );
                PasswordEntry account = new PasswordEntry();
                account.setName( accountJson.getString( "name" ) );
                account.setDate( accountJson.getString( "date" ) );
                account.setEmail( accountJson.getString( "reference" ) );
                account.setQuestion( accountJson.getString( "hint" ) );
                account.setMaster( accountJson.getString( "manager" ) );
                account.setWebsite( accountJson.getString( "site" ) );
                account.setType( accountJson.getInt( "mode" ) );
                account.setCounter( accountJson.getInt( "visits" ) );
                accounts.add( account );
            }
            return accounts;
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Stored form is each entry followed by a comma, e.g. "a,b,". split drops the trailing empty
     * piece, so this yields ["a","b"]. One saved bookmark still contains a comma. Brackets are
     * stripped before splitting. Entries are appended to whatever the list already holds.
     */
    private void loadBookmarks() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
        String temp = preferences.getString( "bookmarks", "empty" );
        if ( !temp.equalsIgnoreCase( "empty" ) && temp.contains( "," ) ) {
            temp = temp.replace( "[", "" ).replace( "]", "" );
            bookmarks.addAll( Arrays.asList(temp.split(",") ));
        }
    }

    /**
     * An empty list is stored as "", which loadBookmarks ignores because it has no comma.
     */
    private void saveBookmarks() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
        StringBuilder builder = new StringBuilder();
        bookmarks.forEach( location -> builder.append( location ).append( "," ) );
        preferences.edit().putString( "bookmarks", builder.toString() ).apply();
    }

    public LinkedList<String> getBookmarks(){
        return bookmarks;
    }

    /**
     * Exports the account data as a JSON array to the given URI.
     */
    public void exportAccounts(Uri uri ) {
        try {
            JSONArray jsonArray = new JSONArray();
            for ( PasswordEntry account : accounts ) {
                JSONObject outcome = new JSONObject();
                outcome.put( "name", account.getName() );
                outcome.put( "reference", account.getEmail() );
                outcome.put( "hint", account.getQuestion() );
                outcome.put( "manager", account.getMaster() );
                outcome.put( "mode", account.getType() );
                outcome.put( "site", account.getWebsite() );
                outcome.put( "date", account.getDate() );
                outcome.put( "visits", account.getCounter() );
                jsonArray.put( outcome );
            }

            AppState.getCurrentSession().storage.writeUriContents(uri, context, jsonArray.toString() );

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a specific account from the stored accounts.
     *
     * @param account The PasswordEntry object to be removed.
     */
    public void removeAccount( PasswordEntry account ) {
        accounts.remove( account );
    }

    /**
     * Sets the current application settings.
     *
     * @param settings The new settings to apply.
     */
    public void setSettings( AppSettings settings ) {
        this.settings = settings;
    }

    /**
     * Sets the current Google sign-in account.
     *
     * @param account The signed-in Google account.
     */
    public void setAccount( GoogleSignInAccount account ) {
        this.account = account;
    }

    /**
     * Sets the credentials for Google API authentication.
     *
     * @param credential The credentials to set.
     */
    public void setCredential( GoogleAccountCredential credential ) {
        this.credential = credential;
    }

    /**
     * Adds a new bookmark to the bookmark list.
     *
     * @param location The location to be bookmarked.
     */
    public void addBookmark( String location ) {
        bookmarks.add( location );
        saveBookmarks();
    }


    /**
     * Rebuilds in-memory state from the lines of one backup file, and the first line picks the
     * record type. "&sloot" records are marker, name, info line, file id 0, file id 1, file id 2,
     * "&". "&box" records are marker, name, email, question, master, type, website, date, counter,
     * "&". Empty data or a truncated record throws IndexOutOfBoundsException. An unknown first
     * line changes nothing.
     */
    public void restoreData( LinkedList<String> data ) {
        switch ( data.get( 0 ) ) {
            case "&sloot" :
                for ( int i = 0; i < data.size(); i++ ) {
                    if ( data.get( i ).equals( "&sloot" ) ) {
                        profile = new AccountData( data.get( i + 1 ) );
                        profile.setFileId( data.get( i + 3 ), 0 );
                        profile.setFileId( data.get( i + 4 ), 1 );
                        // An empty third file id is stored as "default" instead of an empty
                        // string.
                        if ( data.get( i + 5 ).equals( "" ) ) {
                            profile.setFileId( "default", 2 );
                        } else {
                            profile.setFileId( data.get( i + 5 ), 2 );
                        }
                        // The profile name always comes from line 1, whatever record is being
                        // parsed.
                        profile.setName( data.get( 1 ) );
                        i = i + 7;
                    }
                }
                break;
            case "&box" :
                // Clearing first makes an account restore replace the list rather than append to
                // it.
                accounts.clear();
                for ( int i = 0; i < data.size(); i++ ) {
                    if ( data.get( i ).equals( "&box" ) ) {
                        // The type line may be "true"/"false" (mapped to 1/0) or a decimal number
                        // written by saveBackup; any other text throws NumberFormatException.
                        int type = data.get( i + 5 ).equalsIgnoreCase( "true" ) ? 1 : data.get( i + 5 ).equalsIgnoreCase( "false" ) ? 0 : Integer.parseInt( data.get( i + 5 ) );
                        // File order is name, email, question, but the constructor receives lines
                        // i+1, i+3, i+2, then type, i+6, i+7, i+8. Keep this mapping in step with
                        // saveBackup.
                        PasswordEntry account = new PasswordEntry( data.get( i + 1 ), data.get( i + 3 ), data.get( i + 2 ), type, data.get( i + 6 ), data.get( i + 7 ), data.get( i + 8 ) );
                        account.setMaster( data.get( i + 4 ) );
                        accounts.add( account );
                        // Together with the loop increment this moves 10 lines, onto the next
                        // "&box" marker of a 10-line record.
                        i = i + 9;
                    }
                }
                break;
        }
    }

    /**
     * actions 2 replaces all accounts and 1 merges them. Any other value, an unreadable or empty
     * file, or malformed JSON returns false with the list untouched. A null from parseAccounts
     * becomes an NPE caught below.
     */
    public boolean importAccounts( Uri uri, Integer actions ) {
        try {
            LinkedList<PasswordEntry> imported = new LinkedList<>();
            storage.readUriContents(uri, this.context).ifPresent( content -> imported.addAll( Objects.requireNonNull( parseAccounts( content ) ) ) );

            if ( imported.isEmpty() ) {
                return false;
            }

            switch ( actions ) {
                case 2 :
                    accounts.clear();
                    accounts.addAll( imported );
                    // The notice reports the imported count for a replace, but the merge notice
                    // reports the total after merging.
                    AppState.getCurrentSession().getDriveHelper().showNotification( null, context.getString( R.string.success_restored ), context.getString( R.string.you_have ) + " " + imported.size() + " " + context.getString( R.string.new_accounts ) );
                    return true;
                case 1 :
                    accounts.addAll( imported );
                    // Merge dedupes by name with a TreeSet. The existing accounts were added
                    // first, so on a name clash the entry already held wins over the imported one.
                    // The result comes back sorted by name and compared case-sensitively.
                    Set<PasswordEntry> merged = accounts.stream().collect( Collectors.toCollection( () -> new TreeSet<>( Comparator.comparing( PasswordEntry::getName ) ) ) );
                    accounts.clear();
                    accounts.addAll( merged );
                    AppState.getCurrentSession().getDriveHelper().showNotification( null, context.getString( R.string.success_merge ), context.getString( R.string.you_have ) + " " + accounts.size() + " " + context.getString( R.string.new_accounts ) );
                    return true;
            }
            return false;
        } catch ( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }

    public LinkedList<PasswordEntry> getAccounts() {
        return accounts;
    }

    public void addAccount( PasswordEntry accounts ) {
        this.accounts.add( accounts );

    }

    /**
     * "sloot" writes the profile record and "xob" writes one record per account. Any other name
     * writes nothing. The line layout must match the offsets read in restoreData.
     */
    public synchronized void saveBackup( String filename ) {
        LinkedList<String> outcome;
        switch ( filename ) {
            case "sloot" :
                outcome = new LinkedList<>();
                outcome.add( "&sloot" );
                outcome.add( profile.getName() );
                outcome.add( "These data are from Highbox" );
                outcome.add( profile.getFileId( 0 ) );
                outcome.add( profile.getFileId( 1 ) );
                outcome.add( profile.getFileId( 2 ) );
                outcome.add( "&" );
                storage.writeLinesToFile( outcome, fileNames[0] );
                break;
            case "xob" :
                outcome = new LinkedList<>();
                accounts.forEach( account -> {
                    outcome.add( "&box" );
                    outcome.add( account.getName() );
                    outcome.add( account.getEmail() );
                    outcome.add( account.getQuestion() );
                    outcome.add( account.getMaster() );
                    // Written as a number so restoreData takes the Integer.parseInt branch.
                    outcome.add( String.valueOf( account.getType() ) );
                    outcome.add( account.getWebsite() );
                    outcome.add( account.getDate().toString() );
                    outcome.add( "" + account.getCounter() );
                    outcome.add( "&" );
                } );
                storage.writeLinesToFile( outcome, fileNames[1] );
                break;
        }
    }

    /**
     * Returns the application context.
     *
     * @return The application context.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Checks if a specific bookmark exists in the bookmark list.
     *
     * @param location The location to check for in the bookmarks.
     * @return True if the bookmark exists, false otherwise.
     */
    public boolean hasBookmark( String location ) {
        // Matching ignores case, as does removeBookmark, which drops every case-insensitive match.
        return bookmarks.stream().anyMatch( bookmark -> bookmark.equalsIgnoreCase( location ) );
    }

    /**
     * Retrieves the current Google account credential.
     *
     * @return The Google account credential.
     */
    public GoogleAccountCredential getCredential() {
        return credential;
    }

    /**
     * Removes a specific bookmark from the bookmark list.
     *
     * @param location The location of the bookmark to be removed.
     */
    public void removeBookmark( String location ) {
        bookmarks.removeIf( bookmark -> bookmark.equalsIgnoreCase( location ) );
        saveBookmarks();
    }

    /**
     * Returns the account data for the current user.
     *
     * @return The AccountData object containing user profile information.
     */
    public AccountData getProfile() {
        return profile;
    }

    /**
     * Compares this BackupManager to another object for equality.
     *
     * @param o The object to compare against.
     * @return True if the objects are equal, false otherwise.
     */
    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || BackupManager.class != o.getClass() ) return false;
        BackupManager that = (BackupManager) o;
        // settings and bookmarks take no part in equality, and hashCode uses the same field set.
        return Objects.equals( storage, that.storage ) &&
                Objects.equals( profile, that.profile ) &&
                Objects.equals( context, that.context ) &&
                Objects.equals( accounts, that.accounts ) &&
                Objects.equals( account, that.account ) &&
                Objects.equals( credential, that.credential ) &&
                Objects.equals( driveHelper, that.driveHelper );
    }

    /**
     * Retrieves the current Google sign-in account.
     *
     * @return The signed-in Google account.
     */
    public GoogleSignInAccount getAccount() {
        return account;
    }

    /**
     * Restores the user's sign-in state and loads necessary data.
     *
     * @return True if sign-in was restored successfully, false otherwise.
     */
    boolean restoreSignIn() {
        final GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount( context );
        settings.loadPreferences();
        if ( signInAccount != null ) {
            setAccount( signInAccount );
            setCredential( GoogleAccountCredential.usingOAuth2( context, Arrays.asList( DriveScopes.DRIVE ) )
                           .setBackOff( new ExponentialBackOff() ) );
            credential.setSelectedAccount( signInAccount.getAccount() );
            // The account file is read only when the profile file exists, and only that case
            // returns true. Settings are loaded even without a signed-in account.
            Optional<LinkedList<String>> data = storage.readLinesFromFile( fileNames[0] );
            if ( data.isPresent() ) {
                restoreData( data.get() );
                storage.readLinesFromFile( fileNames[1] ).filter( lines -> !lines.isEmpty() ).ifPresent( this::restoreData );
                // Keeps the stored profile name equal to the Google display name, ignoring case,
                // and rewrites the profile file only when they differ.
                if ( !AppState.getCurrentSession().profile.getName().equalsIgnoreCase( AppState.getCurrentSession().account.getDisplayName() ) ) {
                    AppState.getCurrentSession().profile.setName( AppState.getCurrentSession().account.getDisplayName() );
                    saveBackup( "sloot" );
                }
                loadBookmarks();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the notification helper used for sending notifications.
     *
     * @return The NotificationHelper instance.
     */
    public NotificationHelper getDriveHelper() {
        return driveHelper;
    }

    /**
     * Generates a hash code for this BackupManager.
     *
     * @return The hash code value for this object.
     */
    @Override
    public int hashCode() {
        return Objects.hash( storage, profile, context, accounts, account, credential, driveHelper );
    }

    /**
     * Returns the current application settings.
     *
     * @return The AppSettings object.
     */
    public AppSettings getSettings() {
        return settings;
    }

    /**
     * Retrieves the last account added to the list.
     *
     * @return The last PasswordEntry object.
     */
    public PasswordEntry getLastAccount() {
        // Throws NoSuchElementException when no accounts are held.
        return accounts.getLast();
    }

    /**
     * Returns the number of accounts stored.
     *
     * @return The count of accounts.
     */
    public int getAccountCount() {
        return accounts.size();
    }

    /**
     * Returns the FileStorage instance used for file operations.
     *
     * @return The FileStorage instance.
     */
    public FileStorage getStorage() {
        return storage;
    }

    /**
     * Checks if there are any accounts stored.
     *
     * @return True if there are accounts, false otherwise.
     */
    public boolean hasAccounts() {
        return !accounts.isEmpty();
    }

    // Class properties for file management.
    public static final String[] fileNames = new String[]{"sloot.txt", "xob.txt", "profile.json"};
}
