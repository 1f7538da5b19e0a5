package io.paperdb;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for PaperDB's Book, written for this project: a folder of stored entries.
 */
public class Book {
    private final File dir;

    Book(Context context, String name) {
        dir = new File(context.getFilesDir(), name);
    }

    /** Deletes every entry of this book. */
    public void destroy() {
        deleteAll(dir);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
