/*
 * Produces hex digests: a SHA1 fingerprint of the running app's signing certificate, and MD5
 * hashes of strings. getAppSignatrueSHA1 passes the Unity activity's context and package name to
 * getSingInfo, which loads the signatures through getSignatures and hashes one with
 * getSignatureString. The three md5 methods share one pattern and differ only in how the text is
 * turned into bytes.
 */
package com.dallania.sdkbridge.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignUtil {
    public static final String SHA1 = "SHA1";

    /**
     * @Title: 获取.调试证书或发版证书APP签名信息
     */
    public static String getAppSignatrueSHA1() {
        // Any exception on the way, including one from getSingInfo, becomes an empty string.
        try {
            // 获取SHA1
            return SignUtil.getSingInfo(
                    UnityPlayer.currentActivity.getApplicationContext(),
                    UnityPlayer.currentActivity.getPackageName(),
                    SHA1);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns lowercase hex of the digest named by type, or "error!" when the algorithm is
     * unknown. SHA1 gives 20 bytes, so 40 hex characters.
     */
    public static String getSignatureString(Signature sig, String type) {
        byte[] signatureBytes = sig.toByteArray();

        String fingerprint = "error!";
        try {
            // create MessageDigest object for generating cryptographic hashes
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                // compute message digest of the signature
                byte[] digestBytes = digest.digest(signatureBytes);
                // conver the digest into hex
                StringBuilder hexDigest = new StringBuilder();
                // Adding 0x100 forces three hex digits, and substring(1, 3) keeps the last two, so
                // each byte gives exactly two. For example, 0x0A becomes 0x10A, then "10a", then
                // "0a"; -1 becomes 0x1FF, then "ff".
                for (byte digestByte : digestBytes) {
                    // Writes a string representation of the specified argument into this string builder.
                    // integer is converted to a string as specified by the Integer.toHexString(int) method.
                    hexDigest.append(Integer.toHexString(0x0100 + (digestByte & 0x00FF)).substring(1, 3));
                }
                fingerprint = hexDigest.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return fingerprint;
    }

    /**
     * GET_SIGNATURES returns the signing certificates; null comes back when the package is not
     * found.
     */
    public static Signature[] getSignatures(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;

    }

    public static String getSingInfo(Context context, String packageName, String type) {
        Signature[] signatures = getSignatures(context, packageName);
        // Returns the fingerprint of the first signature only, and only when type is "SHA1"; any
        // other type yields null.
        for (Signature signature : signatures) {
            if (SHA1.equals(type)) {
                return getSignatureString(signature, SHA1);
            }
        }
        return null;
    }

    public static String md5(String text) {
        // Null or empty text yields an empty string, as does a failure below; otherwise the result
        // is 32 hex characters.
        if (TextUtils.isEmpty(text)) {
            return "";
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] digestBytes = digest.digest(text.getBytes("UTF-8"));

                String str = "";
                for (byte b : digestBytes) {
                    // Masking with 255 reads the byte as unsigned. A single digit such as "5" for
                    // 0x05 is padded to "05", so every byte adds two characters.
                    String hex = Integer.toHexString(b & 255);
                    if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    str = str + hex;
                }

                return str;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return "";
        }
    }

    /**
     * Same result as md5, which also encodes the text as UTF-8.
     */
    public static String md5UTF8(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] digestBytes = digest.digest(text.getBytes("UTF-8"));

                String str = "";
                for (byte b : digestBytes) {
                    String hex = Integer.toHexString(b & 255);
                    if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    str = str + hex;
                }

                return str;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return "";
        }
    }

    public static String md5Unicode(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // The "Unicode" charset uses at least two bytes per character, so the hash differs
                // from md5 for the same non-empty text.
                byte[] digestBytes = digest.digest(text.getBytes("Unicode"));

                String str = "";
                for (byte b : digestBytes) {
                    String hex = Integer.toHexString(b & 255);
                    if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    str = str + hex;
                }

                return str;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return "";
        }
    }
}
