/*
 * Reads an InputStream to text in the given charset, returns null on Exception or Error, and
 * closes the reader on every path.
 */
package com.tornerel.tax.util;

import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.log.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class StreamUtils {
    public static final String TAG = Decryptor.decrypt(new byte[]{}, new byte[]{});

    // Reads the stream into one string without line breaks; returns null on failure.
    public static String readStream(InputStream inputStream, Charset charset) {
        BufferedReader reader = null;
        try {
            // A null inputStream or charset throws here while reader is still null, so the catch
            // below skips the close and returns null.
            reader = new BufferedReader(new InputStreamReader(inputStream, charset));
            StringBuilder content = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                content.append(line);
            }
            String contentString = content.toString();
            try {
                // Closing the BufferedReader also closes the InputStreamReader and the caller's
                // stream beneath it.
                reader.close();
                return contentString;
            } catch (IOException e) {
                e.printStackTrace();
                // If close fails after a full read, the text is still returned.
                return contentString;
            }
        } catch (Exception | Error e) {
            LogUtil.e(TAG, e.toString());
            e.printStackTrace();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            return null;
        } catch (Throwable throwable) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            throw throwable;
        }
    }
}
