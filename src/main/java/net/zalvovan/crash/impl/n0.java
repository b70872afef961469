package net.zalvovan.crash.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers of the stored logs.
 */
class n0 {
    /**
     * The whole file, or an empty array when it can't be read.
     */
    static byte[] a(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return a(in);
        }
        catch (IOException e) {
            h.c("Error to read " + file + " : " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * All that the stream gives, up to its end.
     */
    static byte[] a(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Writes the file whole, making its folders.
     */
    static void a(byte[] data, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't make " + parent);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    static boolean b(File file) {
        return file.delete();
    }
}
