// Stand-in for Cloud Firestore (firebase-firestore). Holds only the members the app calls.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = new HashMap<>(data);
    }

    /** Returns the field's value, or null when the document has no such field. */
    public Object get(String field) {
        // This is a plain key lookup; Firestore reads a dotted path such as "a.b" as a nested
        // field.
        return data.get(field);
    }
}
