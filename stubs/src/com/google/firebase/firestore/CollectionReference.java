// Stand-in for Cloud Firestore (firebase-firestore): a collection kept in memory.
// Holds only the members the app calls.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectionReference {
    private final List<QueryDocumentSnapshot> documents = new ArrayList<>();

    CollectionReference() {}

    /** Stores a copy of the data as a new document. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        synchronized (documents) {
            documents.add(new QueryDocumentSnapshot(data));
        }
        // The Task is already complete and the DocumentReference is empty; Firestore writes
        // asynchronously and assigns the new document an id.
        return Tasks.forResult(new DocumentReference());
    }

    public Task<QuerySnapshot> get() {
        synchronized (documents) {
            return Tasks.forResult(new QuerySnapshot(new ArrayList<>(documents)));
        }
    }
}
