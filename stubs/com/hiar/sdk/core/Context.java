// Stand-in for the AR engine's context: creates the gallery, recognizer and tracker.
package com.hiar.sdk.core;

public class Context {

    public Gallery createGallery() {
        return new Gallery();
    }

    public Recognizer createRecognizer() {
        return new Recognizer();
    }

    public Tracker createTracker() {
        return new Tracker();
    }

    public void release() {
    }
}
