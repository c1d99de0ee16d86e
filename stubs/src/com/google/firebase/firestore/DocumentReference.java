// Stand-in for Cloud Firestore (firebase-firestore). Holds only the members the app calls:
// none; it is the type that CollectionReference.add answers with.
package com.google.firebase.firestore;

public class DocumentReference {
    DocumentReference() {}
}
