/*
 * Robolectric test that plays the host game. It fills the shared broker with sample values, opens
 * the purchase dialog with the blue theme and prints the title, benefits and action-button texts
 * to standard output. It asserts nothing, so it passes whenever the dialog can be built and shown.
 */
package com.sylatia.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.*;
import com.sylatia.sdk.presentation.PurchaseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The game's part: opens the purchase dialog and prints its texts. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogExample {

    @Test
    public void openPurchaseDialog() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The broker is set by hand here, so the dialog gets its data without any service running.
        SDKServiceBroker broker = SDKServiceBroker.getInstance(); // in place of the Sylatia service
        broker.setInGameTrialAllowed(true);
        broker.setTrialDays(7);
        broker.setGameImageList(Arrays.asList("file:///game1.png", "file:///game2.png"));
        broker.setShazingInfo(new ShazingInfo("$4.99"));
        PurchaseDialog dialog = new PurchaseDialog(game, "Space Game", "com.example.game", "SDK_KEY", Sylatia.ThemeColor.BLUE);
        dialog.show();
        // Runs the main-looper tasks queued by show, so the views hold their final texts before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each of these ids must be a TextView, or the cast fails.
        for (int id : new int[] {R.id.purchase_title_tv, R.id.benefits_tv, R.id.act_btn}) {
            System.out.println(((TextView) dialog.findViewById(id)).getText());
        }
    }
}
