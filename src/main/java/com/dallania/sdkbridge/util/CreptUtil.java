/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, with Base64 on the
 * outside. The constructor runs two embedded strings through the native decrept method to get the
 * key and IV bytes, so "native-lib" must load before any instance is made. getEnc encrypts the
 * string's bytes and then Base64-encodes them; getDec decodes Base64 and then decrypts. Failures
 * are printed or swallowed: getEnc and getDec then return "".
 */
package com.dallania.sdkbridge.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CreptUtil {
    static {
        // Runs once, when the class is initialized; if the library is missing, the class cannot be
        // used at all.
        System.loadLibrary("native-lib");
    }

    /**
     * Implemented in native code; it receives the data and password bytes together with their
     * lengths.
     */
    public native String decrept(byte[] data,int dataLength, byte[] password,int passwordLength);

    private Key key;
    private AlgorithmParameterSpec iv = null;

    public CreptUtil() {
        try {
            byte[] vis = decrept("\u0011(55(#", "PASSWORD").getBytes("UTF-8");
            byte[] keys = decrept("1\"8ku|", "PASSWORD").getBytes("UTF-8");

            // The results are copied into fixed 8-byte arrays. A 6-byte result fills indexes 0 to
            // 5 and leaves 6 and 7 at zero. A result longer than 8 bytes throws inside the loop,
            // the catch below prints it, and key stays null.
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < keys.length; i++) {
                keyBytes[i] = keys[i];
            }
            byte[] ivs = new byte[8];
            for (int i = 0; i < vis.length; i++) {
                ivs[i] = vis[i];
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            iv = new IvParameterSpec(ivs);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            key = keyFactory.generateSecret(desKeySpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private byte[] getDesCode(byte[] value) {
        byte[] decryptedData = null;
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding"); //algorithm-mode-padding
            // A new Cipher is built on every call, so no cipher state carries over between calls.
            // Every message uses the same key and IV.
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            decryptedData = cipher.doFinal(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null on any failure. getDec then fails in new String and falls back to "".
        return decryptedData;
    }

    private byte[] getEncCode(byte[] value) {
        byte[] encryptedData = null;
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding"); //algorithm-mode-padding
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            encryptedData = cipher.doFinal(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedData;
    }


    public String getDec(String data) {
        String decryptedString = "";
        try {
            // Base64.DEFAULT decoding accepts the line breaks that getEnc's DEFAULT encoding
            // inserts every 76 characters and at the end.
            byte[] decoded = Base64.decode(data.getBytes(), Base64.DEFAULT);
            decryptedString = new String(getDesCode(decoded), "UTF8");
        } catch (Exception ex) {

        }
        return decryptedString;
    }

    public String getEnc(String data) {
        String encryptedData = "";
        try {
            // getBytes uses the platform default charset, while getDec decodes as UTF-8. On
            // Android both are UTF-8.
            byte[] bytes = getEncCode(data.getBytes());
            encryptedData = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception ex) {

        }
        return encryptedData;
    }

    /**
     * Converts both strings to UTF-8 bytes and passes their lengths to the native method. Returns
     * "" only if the encoding is unsupported.
     */
    public String decrept(String dataString,String passWord){
        try{
            byte[] data = dataString.getBytes("UTF-8");
            byte[] pd = passWord.getBytes("UTF-8");
            return decrept(data,data.length,pd,pd.length);
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return "";
    }
}
