// Stand-in for Cloud Firestore (firebase-firestore): an in-memory store shared by the process.
// Holds only the members the app calls.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private final Map<String, CollectionReference> collections = new HashMap<>();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public synchronized CollectionReference collection(String path) {
        // Any string is accepted here; Firestore throws IllegalArgumentException for a collection
        // path with an even number of segments.
        CollectionReference ref = collections.get(path);
        if (ref == null) {
            ref = new CollectionReference();
            collections.put(path, ref);
        }
        return ref;
    }
}
