package com.google.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Drive and its Google sign-in, written for this project (the service is not
 * rebuilt). Each account's app files are kept in a folder on this machine:
 * {@code <drive.dir>/<account>/}, where drive.dir is the system property of that name (default
 * {@code <java.io.tmpdir>/drive}). Nobody is signed in until a caller hands an account to signIn.
 */
public final class Drive {
    private static String signedInAccount;

    private final File folder;

    public Drive(String account) {
        String root = System.getProperty("drive.dir", new File(System.getProperty("java.io.tmpdir"), "drive").getPath());
        folder = new File(root, account);
    }

    public static synchronized String getSignedInAccount() {
        return signedInAccount;
    }

    public static synchronized void signIn(String account) {
        signedInAccount = account;
    }

    public static synchronized void signOut() {
        signedInAccount = null;
    }

    /** Names of the account's files. */
    public List<String> list() {
        List<String> names = new ArrayList<>();
        String[] files = folder.list();
        if (files != null) {
            for (String name : files) {
                names.add(name);
            }
        }
        return names;
    }

    /** Stores a copy of the file under the given name, replacing an older one; returns its id. */
    public String upload(String name, File content) throws IOException {
        folder.mkdirs();
        File target = new File(folder, name);
        copy(content, target);
        return target.getName() + "@" + target.lastModified();
    }

    /** Copies the named file into target; false when the account has no such file. */
    public boolean download(String name, File target) throws IOException {
        File source = new File(folder, name);
        if (!source.isFile()) {
            return false;
        }
        target.getParentFile().mkdirs();
        copy(source, target);
        return true;
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
