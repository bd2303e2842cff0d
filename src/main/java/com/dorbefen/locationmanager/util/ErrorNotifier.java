package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/** Shows an error to the user as a toast; post it to the main thread. */
public class ErrorNotifier implements Runnable {
    private final Context context;
    private final String title;
    private final String text;

    public ErrorNotifier(Context context, String title, String text) {
        this.context = context;
        this.title = title;
        this.text = text;
    }

    @Override
    public void run() {
        // Shows one long toast reading "title: text". Toast needs a thread with a looper, which is
        // why the class asks to be posted to the main thread.
        Toast.makeText(context, title + ": " + text, Toast.LENGTH_LONG).show();
    }
}
