/*
 * Null checks that either throw or log. When the reference is null, checkCondition formats a
 * message from a template and its arguments. It then throws NullPointerException if haltFlow is
 * set, or logs and returns false otherwise. Lenient.isNotNull uses the logging path, while
 * checkNotNull and checkNotNullWithMessage use the throwing one.
 */
package com.tornerel.tax.util;

import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.log.LogUtil;

import java.util.IllegalFormatException;

public final class Preconditions {

    public static final class Lenient {

        public static boolean isNotNull(Object reference) {
            return Preconditions.checkCondition(reference, false, Decryptor.decrypt(new byte[]{}, new byte[]{-59, 91}), "");
        }
    }

    public static void checkNotNull(Object reference) {
        checkCondition(reference, true, Decryptor.decrypt(new byte[]{}, new byte[]{}), "");
    }

    public static void checkNotNullWithMessage(Object reference, String msg) {
        checkCondition(reference, true, msg, "");
    }

    public static boolean checkCondition(Object reference, boolean haltFlow, String template, Object... args) {
        if (reference != null) {
            return true;
        }
        // String.valueOf turns a null template into the text "null" instead of failing.
        String errorMsg = String.valueOf(template);
        try {
            // If the arguments don't fit the format specifiers, the error is logged and the
            // unformatted template is kept. Callers here pass a single empty string argument.
            errorMsg = String.format(errorMsg, args);
        } catch (IllegalFormatException ex) {
            LogUtil.d(Decryptor.decrypt(new byte[]{}, new byte[]{92, 124}), Decryptor.decrypt(new byte[]{}, new byte[]{-110, -16}) + ex.getMessage());
        }
        if (haltFlow) {
            throw new NullPointerException(errorMsg);
        }
        LogUtil.d(Decryptor.decrypt(new byte[]{}, new byte[]{}), errorMsg);
        return false;
    }
}
