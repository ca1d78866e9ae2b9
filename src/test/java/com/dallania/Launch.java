package com.dallania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dallania.host.PrivacyServer;
import com.dallania.privacyagent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the app as a player meets it. The privacy server stand-in answers, the consent
 * dialog is shown and agreed to, and the game's activity starts. Run it with the README's start
 * command; plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        PrivacyServer.start();
        Activity launcher = Host.launch();
        System.out.println("Started " + launcher.getClass().getName());

        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_note) != null
                && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Consent dialog:");
        for (int id : new int[]{R.id.tv_note, R.id.tv_privacy_tips, R.id.btn_exit, R.id.btn_enter}) {
            System.out.println("  " + ((TextView) dialog.findViewById(id)).getText());
        }

        TextView agree = dialog.findViewById(R.id.btn_enter);
        System.out.println("Pressing " + agree.getText());
        agree.performClick();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Started " + next.getComponent().getClassName());
        Host.startGame(next);

        System.out.println("Unity received:");
        for (String message : Host.unityMessages()) {
            System.out.println("  " + message);
        }
    }
}
