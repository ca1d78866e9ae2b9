package com.dallania.privacy;

import org.json.JSONArray;

/**
 * Texts and agreements of the consent dialog, as parsed from the privacy server's answer.
 */
public class DialogInfo {
    public static String dialogTitle;
    public static String dialogDesc;
    public static String exitButton;
    public static String cancelButton;
    public static String agreeButton;
    public static String disagreeButton;
    public static String warningDesc;
    public static String warningTitle;
    public static String resetAndExitButton;
    public static JSONArray protocolsDataJson;
}
