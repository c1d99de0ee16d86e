/*
 * Checks BackupManager against its files and preferences without going through the screens. A
 * session is saved to both backup files and read back into a new BackupManager, and restoreData is
 * fed a raw list of lines. Entries are exported to a JSON file and brought back through
 * importAccounts, and bookmarks are checked against the "bookmarks" preference. Every test starts
 * from the session that AppState.init creates on the reset device, with no sign-in.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import app.AppTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;

/** The backup file format, the JSON export and import, and the bookmarks. */
public class BackupRulesTest extends AppTestBase {
    private BackupManager session;

    @Before
    public void setUp() {
        AppState.init(context);
        session = AppState.getCurrentSession();
    }

    /**
     * An overload of the base class's entry that takes a visit count, which becomes the counter
     * string; it sets the master to "Ada" rather than NAME.
     */
    static PasswordEntry entry(String name, int type, int visits) {
        PasswordEntry entry = new PasswordEntry(name, "user-" + name, name + "@mail.example", type, "https://" + name + ".example", "2024-02-03", "" + visits);
        entry.setMaster("Ada");
        return entry;
    }

    private Uri jsonFile(String content) throws Exception {
        // Each call makes a new, uniquely named file in the cache directory; jsonFile("") gives an
        // empty file for exportAccounts to write into.
        File file = File.createTempFile("boxes", ".json", context.getCacheDir());
        Files.write(file.toPath(), content.getBytes());
        return Uri.fromFile(file);
    }

    @Test
    public void entriesAndProfileSurviveTheBackupFiles() {
        session.addAccount(entry("bank", 2, 3));
        session.addAccount(entry("mail", 0, 0));
        session.getProfile().setName("Ada Lovelace");
        session.getProfile().setFileId("slootId", 0);
        session.getProfile().setFileId("xobId", 1);
        // An empty id in slot 2 comes back as "default" once restored, so an empty id is not kept
        // as written.
        session.getProfile().setFileId("", 2);
        session.saveBackup("xob");
        session.saveBackup("sloot");

        BackupManager fresh = new BackupManager(context);
        // The file at fileNames[1] is restored first and then the file at fileNames[0]; together
        // they bring back both the entries and the profile.
        fresh.restoreData(fresh.getStorage().readLinesFromFile(BackupManager.fileNames[1]).get());
        fresh.restoreData(fresh.getStorage().readLinesFromFile(BackupManager.fileNames[0]).get());
        assertEquals(session.getAccounts(), fresh.getAccounts());
        assertEquals("user-bank", fresh.getAccounts().get(0).getQuestion());
        assertEquals("bank@mail.example", fresh.getAccounts().get(0).getEmail());
        assertEquals("Ada Lovelace", fresh.getProfile().getName());
        assertEquals("xobId", fresh.getProfile().getFileId(1));
        assertEquals("default", fresh.getProfile().getFileId(2));
    }

    @Test
    public void restoreReplacesTheEntriesAndReadsBooleanTypes() {
        session.addAccount(entry("old", 0, 0));
        // The list opens with "&box" and closes with "&". The "true" in the type position is read
        // as type 1 and the "4" as counter 4, and the entry added before is replaced, leaving one.
        session.restoreData(new LinkedList<>(Arrays.asList("&box", "bank", "b@mail.example", "user", "Ada", "true", "https://bank.example", "2024-01-01", "4", "&")));
        assertEquals(1, session.getAccountCount());
        assertEquals(1, (int) session.getLastAccount().getType());
        assertEquals(4, (int) session.getLastAccount().getCounter());
    }

    @Test
    public void exportedEntriesImportBack() throws Exception {
        session.addAccount(entry("bank", 1, 2));
        Uri uri = jsonFile("");
        session.exportAccounts(uri);
        BackupManager other = new BackupManager(context);
        // With 2 as the second argument, the importing manager ends up with exactly the exporter's
        // entries.
        assertTrue(other.importAccounts(uri, 2));
        assertEquals(session.getAccounts(), other.getAccounts());
    }

    @Test
    public void importMergesByNameKeepingHeldEntries() throws Exception {
        session.addAccount(entry("mail", 0, 9));
        Uri uri = jsonFile("[{\"name\":\"mail\",\"date\":\"2020-01-01\",\"reference\":\"x@y.z\",\"hint\":\"h\",\"manager\":\"m\",\"site\":\"https://x.example\",\"mode\":1,\"visits\":1},"
                + "{\"name\":\"bank\",\"date\":\"2020-01-01\",\"reference\":\"x@y.z\",\"hint\":\"h\",\"manager\":\"m\",\"site\":\"https://x.example\",\"mode\":2,\"visits\":1}]");
        // With 1 as the second argument, the import merges by name: "bank" is added, and the
        // "mail" already held keeps its counter of 9 rather than taking the file's 1.
        assertTrue(session.importAccounts(uri, 1));
        // Merged entries come back sorted by name, so "bank" comes before "mail".
        assertEquals(Arrays.asList("bank", "mail"), Arrays.asList(session.getAccounts().get(0).getName(), session.getAccounts().get(1).getName()));
        assertEquals(9, (int) session.getAccounts().get(1).getCounter());
    }

    @Test
    public void badImportsChangeNothing() throws Exception {
        session.addAccount(entry("mail", 0, 0));
        // Text that is not JSON, an empty array and a missing file each return false, and the one
        // held entry is still there.
        assertFalse(session.importAccounts(jsonFile("not json"), 2));
        assertFalse(session.importAccounts(jsonFile("[]"), 1));
        assertFalse(session.importAccounts(Uri.fromFile(new File(context.getCacheDir(), "missing.json")), 1));
        assertEquals(1, session.getAccountCount());
    }

    @Test
    public void bookmarksArePersistedAndMatchedIgnoringCase() {
        session.addBookmark("Bank");
        session.addBookmark("mail");
        assertTrue(session.hasBookmark("BANK"));
        session.removeBookmark("bank");
        assertFalse(session.hasBookmark("Bank"));
        // Bookmarks are stored as one string in which each name is followed by a comma; after
        // "bank" is removed, only "mail," is left, and names are matched without regard to case.
        assertEquals("mail,", prefs().getString("bookmarks", null));
    }
}
