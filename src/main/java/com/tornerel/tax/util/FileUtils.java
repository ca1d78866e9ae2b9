/*
 * Small file helpers, with failures swallowed and shown only as a null return or a missing write.
 * resolveFile builds a File from an optional directory and a name and creates it on request
 * through ensureExists. writeFile writes a string's bytes to that resolved file, either replacing
 * or appending. readFile reads a file back as one string.
 */
package com.tornerel.tax.util;

import com.tornerel.tax.crypto.Decryptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public final class FileUtils {

    static {
        Decryptor.decrypt(new byte[]{}, new byte[]{});
    }

    // Reads the whole file into one string without line breaks; returns null on failure.
    public static String readFile(File file) {
        StringBuilder builder = new StringBuilder();
        // If opening fails, stream and reader stay null, and the close calls in finally throw into
        // their own empty catches, which ignore it.
        FileInputStream stream = null;
        BufferedReader reader = null;
        try {
            stream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(stream));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // readLine strips each terminator, so a file holding "a\r\nb\n" reads back as
                // "ab".
                builder.append(line);
            }
            return builder.toString();
        } catch (Exception | Error e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception | Error e) {
            }
            try {
                reader.close();
            } catch (Exception | Error e) {
            }
        }
    }

    /**
     * A null name gives null, and so does a non-null baseDir that is not a directory. A null
     * baseDir resolves the name against the working directory. The method already holds the class
     * monitor, so the inner block re-enters the same lock.
     */
    public static synchronized File resolveFile(File baseDir, String name, boolean createNewIfAbsent) {
        File file = null;
        synchronized (FileUtils.class) {
            if (name != null) {
                if (baseDir != null && baseDir.isDirectory()) {
                    file = new File(baseDir, name);
                } else if (baseDir == null) {
                    file = new File(name);
                }
                // If file is still null here, ensureExists hits a NullPointerException inside its
                // try and returns false, so the result stays null.
                if (createNewIfAbsent && !ensureExists(file)) {
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Returns true when the file already exists or createNewFile has just made it. Any exception
     * or error, including one from a null file, yields false.
     */
    public static boolean ensureExists(File file) {
        try {
            if (file.exists() || file.createNewFile()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        } catch (Error e2) {
            return false;
        }
    }

    public static void writeFile(String content, File baseDir, String name, boolean append) {
        // getBytes with no argument uses the platform default charset.
        byte[] bytes = content.getBytes();
        FileOutputStream stream = null;
        try {
            // If resolveFile returns null, the FileOutputStream constructor throws, the empty
            // catch drops it, and nothing is written.
            stream = new FileOutputStream(resolveFile(baseDir, name, true), append);
            stream.write(bytes);
            stream.flush();
        } catch (Exception | Error e) {
        } finally {
            try {
                stream.close();
            } catch (Exception | Error e) {
            }
        }
    }
}
