/*
 * Expands placeholder tokens in a list of beacon URLs using the seven values carried by a
 * MacroValues object. The result is a new list, and the input list is not modified.
 */
package com.tornerel.tax.util;

import com.tornerel.tax.callback.MacroValues;
import com.tornerel.tax.crypto.Decryptor;

import java.util.ArrayList;

public class MacroReplacer {
    /**
     * Each token comes from Decryptor.decrypt when the class loads; replaceMacros applies them in
     * the order A, B, C, D, G, E, F.
     */
    public static final String VALUE_A_MACRO = Decryptor.decrypt(new byte[]{}, new byte[]{-118, -107});
    public static final String VALUE_B_MACRO = Decryptor.decrypt(new byte[]{}, new byte[]{});
    public static final String VALUE_C_MACRO = Decryptor.decrypt(new byte[]{}, new byte[]{-71, 43});
    public static final String VALUE_D_MACRO = Decryptor.decrypt(new byte[]{}, new byte[]{-122, 29});
    public static final String VALUE_G_MACRO = Decryptor.decrypt(new byte[]{}, new byte[]{});
    public static final String VALUE_E_MACRO = Decryptor.decrypt(new byte[]{}, new byte[]{});
    public static final String VALUE_F_MACRO = Decryptor.decrypt(new byte[]{}, new byte[]{});

    // Returns copies of the URLs with every macro replaced by its value; null for null or empty input.
    public static ArrayList replaceMacros(ArrayList<String> beaconUrls, MacroValues macroValues) {
        if (beaconUrls == null || macroValues == null) {
            return null;
        }
        if (beaconUrls.size() == 0) {
            return null;
        }
        ArrayList newBeaconUrls = new ArrayList<>();
        for (String url : beaconUrls) {
            // Each String.replace call changes every occurrence, and the calls run in sequence, so
            // text inserted for an earlier token can be rewritten by a later one. A null url
            // element or a null value throws NullPointerException out of the method.
            newBeaconUrls.add(url.replace(VALUE_A_MACRO, macroValues.valueA).replace(VALUE_B_MACRO, macroValues.valueB).replace(VALUE_C_MACRO, macroValues.valueC).replace(VALUE_D_MACRO, macroValues.valueD).replace(VALUE_G_MACRO, macroValues.valueG).replace(VALUE_E_MACRO, macroValues.valueE).replace(VALUE_F_MACRO, macroValues.valueF));
        }
        return newBeaconUrls;
    }
}
