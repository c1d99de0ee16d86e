/*
 * Records and exports sign-in entries in the Firestore collection "usersLog". saveUserLog adds one
 * document per call with the given email, the session profile's name, a timestamp and the app
 * version, and it runs off the calling thread. writeUsersLog reads the whole collection and writes
 * each document's name, email and time as a JSON array to the given Uri through the session's
 * storage. Both methods return before Firestore finishes.
 */
package com.zalrelia.danielrosillo.bookmanager.tools;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.backup.AppState;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLogService {

    public static void exportUsersLog(Uri file, Context context) {
        // Returns before the file is written, because the export completes later inside a
        // Firestore listener.
        writeUsersLog(file, context);
    }

    public static void writeUsersLog(Uri file, Context context) {
        List<DocumentSnapshot> documents = new LinkedList<>();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference ref = db.collection("usersLog");
        ref.get()
                .addOnCompleteListener(task -> {
                    // On a failed query nothing is written and no error is reported.
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : Objects.requireNonNull(task.getResult())) {
                            documents.add(document);
                        }

                        try {
                            JSONArray jsonArray = new JSONArray();

                            for (DocumentSnapshot data : documents) {
                                // A field missing from a document comes back null from get, and
                                // JSONObject.put with a null value removes the key, so that entry
                                // simply lacks it.
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("name", data.get("name"));
                                jsonObj.put("email", data.get("email"));
                                jsonObj.put("time", data.get("time"));
                                jsonArray.put(jsonObj);
                            }
                            // The output holds one JSON object per document, in the order the
                            // query returned them.
                            AppState.getCurrentSession().getStorage().writeUriContents(file, context, jsonArray.toString());

                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
    }

    public static void saveUserLog(String user) {
        // runAsync uses the common ForkJoinPool so the caller does not block; errors while
        // building the map are only printed.
        CompletableFuture.runAsync(() -> {
            try {
                FirebaseFirestore appLog = FirebaseFirestore.getInstance();

                Map<String, Object> userLog = new HashMap<>();
                userLog.put("email", user);
                userLog.put("name", AppState.getCurrentSession().getProfile().getName());

                userLog.put("time", AppState.currentTimestamp());
                userLog.put("version", AppState.getAppVersion());
                userLog.put("reference", "PLAY STORE");

                appLog.collection("usersLog").add(userLog)
                        .addOnSuccessListener(documentReference -> { })
                        .addOnFailureListener(e -> {
                            // A failed write only logs a warning with the localized error text
                            // under the tag "Constraints"; it is not retried.
                            String error = AppState.getCurrentSession().getContext().getString(R.string.error_feedback);
                            Log.w("Constraints", error, e);
                        });
            }
            catch (Exception e) { e.printStackTrace(); }
        });
    }
}
