/*
 * Reads a whole text file into one string and writes a string to a file, logging errors instead of
 * throwing them. readFromFile returns null on any failure and "" for an empty file, so callers can
 * tell the two apart. writeToFile overwrites the target file.
 */
package com.dallania.sdkbridge.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtil {
    public static String readFromFile(String path) {
        try {
            File file = new File(path);
            FileInputStream fin = new FileInputStream(file);
            // Text is decoded with the platform default charset.
            InputStreamReader reader = new InputStreamReader(fin);
            BufferedReader buffReader = new BufferedReader(reader);
            String strTmp = "";

            StringBuilder strbTotal = new StringBuilder();
            // readLine strips each line terminator, so lines are rejoined with "\n". Example: a
            // file "a\r\nb\n" is read back as "a\nb", and the final line break is lost.
            while ((strTmp = buffReader.readLine()) != null) {
                strbTotal.append("\n");
                strbTotal.append(strTmp);
            }
            fin.close();
            // Each line was appended after a line break, so the first one is dropped.
            return strbTotal.length() == 0 ? "" : strbTotal.substring(1);
        } catch (FileNotFoundException e) {
            Log.e("FileUtil" ,"File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("FileUtil", "Can not read file: " + e.toString());
        } catch (Exception e) {
            Log.e("FileUtil", "readFromFile file fail: " + e.toString());
        }
        return null;
    }

    public static void writeToFile(String data, String path) {
        try {
            File file = new File(path);
            // Without the append flag the file is truncated. A missing parent directory raises
            // FileNotFoundException, which is caught and logged.
            FileOutputStream fout = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fout);
            writer.write(data);
            // Closing the writer flushes the buffered text; without it some or all of the data may
            // never reach the file.
            writer.close();
        } catch (Exception e) {
            Log.e("FileUtil","File write failed: " + e.toString());
        }
    }
}
