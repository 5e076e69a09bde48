package com.lanbevio.triple;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small files the app keeps: the encrypted login, and the clean-up of an older version's logs.
 */
public class FileStore {

    public static void writeToFile(String data, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An older version kept plain-text logs: they are removed when the database is upgraded. */
    public static void migrate(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile()) f.delete();
        }
    }
}
