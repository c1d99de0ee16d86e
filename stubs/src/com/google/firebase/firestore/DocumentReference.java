// Stand-in for Cloud Firestore (firebase-firestore). Holds only the members the app calls.
package com.google.firebase.firestore;

public class DocumentReference {
    private final String id;

    DocumentReference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
