package io.paperdb;

import android.content.Context;

/**
 * Stand-in for PaperDB (io.paperdb), written for this project: books are folders of files under
 * the app's files dir; only what the app calls (the default book and destroy) is here.
 * The app never calls init, so without it the running application's context is used.
 */
public final class Paper {
    static final String DEFAULT_BOOK = "io.paperdb";
    private static Context context;

    private Paper() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Book book() {
        return new Book(appContext(), DEFAULT_BOOK);
    }

    private static Context appContext() {
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("Paper.init is not called", e);
            }
        }
        return context;
    }
}
