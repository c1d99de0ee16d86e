/*
 * Keeps an account name and three remote file ids, each "default" until DriveSync stores a real
 * id: slot 0 for "sloot", 1 for "xob", 2 for "profile".
 */
package app.backup;

import androidx.annotation.NonNull;

public class AccountData {

    private String name;
    private final String[] fileIds;

    public AccountData(String name) {

        this.name = name;
        fileIds = new String[3];
        fileIds[0] = "default";
        fileIds[1] = "default";
        fileIds[2] = "default";

    }

    public String getName() {
        return name;
    }

    /**
     * Positions outside 0 to 2 throw ArrayIndexOutOfBoundsException, here and in setFileId.
     */
    public String getFileId(int position) {
        return fileIds[position];
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFileId(String fileId, int pos) {
        fileIds[pos] = fileId;
    }

    @NonNull
    @Override
    public String toString() {
        return "Account: " + name;
    }
}
