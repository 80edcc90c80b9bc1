/*
 * Robolectric tests of the purchase dialog and the monitor service, driven through the shared
 * broker singleton. Before each test, fillBroker makes a fresh activity and resets every broker
 * field. Tests open the dialog with open, which shows it, drains the main looper and clicks the
 * given views in order. They then check texts, tints, drawn colours, started intents, the
 * clipboard and logs. Trial time is moved with ShadowSystemClock instead of by waiting.
 */
package com.sylatia.sdk.presentation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.sylatia.sdk.MasterAppMonitorService;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia.ThemeColor;
import com.sylatia.sdk.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

/**
 * Without this, TrialPeriod reads the real clock, and the advanceBy calls would not change its
 * time left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sylatia.sdk.model") // lets the trial's clock move on
public class PurchaseDialogTest {

    private static final String MASTER_APP = "com.multiscription.app";
    /**
     * The store page the dialog opens when the master app has no launch intent.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=" + MASTER_APP;

    private final SDKServiceBroker broker = SDKServiceBroker.getInstance();
    /**
     * Main-looper tasks run only when a test calls idle or runOneTask here, so a test can stop
     * between frames.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private Activity game;

    @Before
    public void fillBroker() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        broker.setInGameTrialAllowed(true);
        broker.setTrialDays(7);
        broker.setGameImageList(Arrays.asList("file:///1.png", "file:///2.png", "file:///3.png"));
        broker.setShazingInfo(new ShazingInfo("$4.99"));
        // Clears any trial a previous test started, so getTrialPeriod falls back to an unactivated
        // one.
        broker.setTrialPeriod(null);
    }

    private PurchaseDialog open(ThemeColor theme, int... clicks) {
        PurchaseDialog dialog = new PurchaseDialog(game, "Game", "com.game", "KEY", theme);
        dialog.show();
        // Clicks run only after layout and binding, and in the order given, so a later id may be a
        // view that an earlier click revealed.
        looper.idle();
        for (int id : clicks) {
            dialog.findViewById(id).performClick();
        }
        return dialog;
    }

    private static String text(PurchaseDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String benefits() {
        // Opens a new dialog on each call, so it reflects the broker values at that moment.
        return text(open(ThemeColor.PINK), R.id.benefits_tv);
    }

    private static void assertOpensMasterApp(Intent launch) {
        assertEquals(MASTER_APP, launch.getComponent().getPackageName());
        assertTrue(launch.getBooleanExtra("MASTER_APP_OPENED_WITHIN_GAME", false));
        assertEquals("com.game", launch.getStringExtra("SOURCE_APPLICATION_PACKAGE_ID"));
        assertEquals("KEY", launch.getStringExtra("SOURCE_APPLICATION_SDK_KEY"));
    }

    private void installMasterApp() {
        // A launcher activity with this filter in the shadow package manager is what lets
        // getLaunchIntentForPackage return non-null for the master app.
        ComponentName main = new ComponentName(MASTER_APP, MASTER_APP + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void opensThemed() {
        // In the same order as ThemeColor, so the ordinal indexes it: BLUE, with ordinal 2,
        // expects blue_primary.
        int[] primary = {R.color.pink_primary, R.color.green_primary, R.color.blue_primary, R.color.gold_primary};
        for (ThemeColor theme : ThemeColor.values()) {
            PurchaseDialog dialog = open(theme);
            assertEquals("Game", text(dialog, R.id.purchase_title_tv));
            for (int image : new int[] {R.id.close_btn, R.id.logo_iv}) {
                assertEquals(game.getColor(primary[theme.ordinal()]),
                        ((ImageView) dialog.findViewById(image)).getImageTintList().getDefaultColor());
            }
        }
    }

    @Test
    public void offersMasterAppWhenTrialNotAllowed() {
        broker.setInGameTrialAllowed(false);
        PurchaseDialog dialog = open(ThemeColor.PINK);
        assertEquals(game.getString(R.string.no_trial_benefits, "$4.99"), text(dialog, R.id.benefits_tv));
        assertEquals(View.GONE, dialog.findViewById(R.id.additional_benefits_tv).getVisibility());
        // With no price, the benefits text switches to a failure message that takes no argument.
        broker.setShazingInfo(null);
        assertEquals(game.getString(R.string.failed_no_trial_benefits), benefits());
    }

    @Test
    public void offersTrial() {
        PurchaseDialog dialog = open(ThemeColor.PINK);
        // The 7 comes from setTrialDays in fillBroker.
        assertEquals("TRY 7 DAYS FOR FREE", text(dialog, R.id.act_btn));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.additional_benefits_tv).getVisibility());
    }

    @Test
    public void showsActivatedTrialRunningThenExpired() {
        broker.setTrialPeriod(TrialPeriod.getInstance());
        // After 90 minutes, 7 days minus 1.5 hours remains, which formats as "6 days 22 hours".
        ShadowSystemClock.advanceBy(Duration.ofMinutes(90));
        assertEquals(game.getString(R.string.trial_activated_x_left, "6 days 22 hours", "$4.99"), benefits());
        broker.setShazingInfo(null);
        // Moves past the trial's end; together with the missing price, this should give the
        // expired failure text.
        ShadowSystemClock.advanceBy(Duration.ofDays(7));
        assertEquals(game.getString(R.string.failed_expired_trial_benefits), benefits());
    }

    /** Records the colours drawn and where the first rectangle is. */
    private static class Recorder extends Canvas {
        /**
         * Colour of every circle and rectangle, in drawing order.
         */
        final List<Integer> colors = new ArrayList<>();
        PointF first;

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            colors.add(paint.getColor());
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Set only while nothing has been recorded yet, so it keeps the first rectangle. If a
            // circle came first, it stays null.
            first = colors.isEmpty() ? new PointF(left, top) : first;
            colors.add(paint.getColor());
        }
    }

    private static List<Integer> dotColors(RecyclerView carousel) {
        Recorder dots = new Recorder();
        // Calls the first decoration directly, with a null State that DotIndicatorDecoration never
        // reads.
        carousel.getItemDecorationAt(0).onDrawOver(dots, carousel, null);
        return dots.colors;
    }

    @Test
    public void showsGameImagesWithDots() {
        RecyclerView carousel = open(ThemeColor.PINK).findViewById(R.id.game_image_rc);
        // Glide sets this tag on a view it loads into, so a non-null tag shows the adapter asked
        // Glide for the first page.
        assertNotNull(carousel.getChildAt(0).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        int on = game.getColor(R.color.pink_primary);
        int off = game.getColor(R.color.pink_secondary);
        // Three images give three dots, with page 0 highlighted.
        assertEquals(Arrays.asList(on, off, off), dotColors(carousel));
        // Position 1 is reported as first visible only after the layout pass that idle runs.
        carousel.scrollToPosition(1);
        looper.idle();
        assertEquals(Arrays.asList(off, on, off), dotColors(carousel));
    }

    @Test
    public void startsTrialWithConfettiFromReturnButton() {
        // With the trial allowed, act_btn starts the trial and shows the success screen.
        PurchaseDialog dialog = open(ThemeColor.GREEN, R.id.act_btn);
        // The broker now holds an activated trial instead of the fallback.
        assertTrue(broker.getTrialPeriod().isTrialActivated());
        assertEquals("Enjoy 7 days of the full game!", text(dialog, R.id.success_trial_benefits_tv));
        assertEquals(1, ShadowLog.getLogsForTag("SDKServiceBroker").size());
        View confetti = dialog.findViewById(R.id.success_confetti_lav);
        Recorder pieces = new Recorder();
        // Runs one queued task at a time and draws after each, for up to 50 tasks, stopping at the
        // first frame that draws any piece. Before the animator runs, onDraw draws nothing.
        for (int i = 0; i < 50 && pieces.colors.isEmpty(); i++) {
            looper.runOneTask(); // the layout pass, then the first frame
            confetti.draw(pieces);
        }
        assertEquals(game.getColor(R.color.green_primary), (int) pieces.colors.get(0));
        View button = dialog.findViewById(R.id.success_return_game_btn);
        int[] at = new int[2];
        button.getLocationInWindow(at); // the confetti covers the window from its top left
        // On the first frame the animated value is close to 0, so piece 0 has barely left the
        // origin. This is why a 1-pixel tolerance is enough.
        assertEquals(at[0] + button.getWidth() / 2f, pieces.first.x, 1);
        assertEquals(at[1] + button.getHeight() / 2f, pieces.first.y, 1);
        // Once the looper is drained the animator is no longer running, so onDraw returns before
        // drawing anything.
        looper.idle();
        pieces.colors.clear();
        confetti.draw(pieces);
        assertTrue(pieces.colors.isEmpty());
    }

    @Test
    public void opensMasterAppOrItsStorePage() {
        broker.setInGameTrialAllowed(false);
        assertFalse(open(ThemeColor.PINK, R.id.act_btn).isShowing());
        // Key and package id, joined by a comma.
        assertEquals("KEY,com.game", game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // The monitor service is started with the same ids, ready to open the master app once it
        // is installed.
        Intent service = shadowOf(game).getNextStartedService();
        assertEquals("KEY", service.getStringExtra("SOURCE_SDK_KEY"));
        assertEquals("com.game", service.getStringExtra("SOURCE_PACKAGE_ID"));
        broker.setInGameTrialAllowed(true);
        // On the success screen, success_master_app_tv goes to the store page, because the master
        // app cannot be resolved yet.
        assertFalse(open(ThemeColor.PINK, R.id.act_btn, R.id.success_master_app_tv).isShowing());
        assertEquals(STORE, shadowOf(game).getNextStartedActivity().getDataString());
        installMasterApp();
        // Once the master app resolves, the same click launches it with the ids.
        open(ThemeColor.PINK, R.id.act_btn);
        assertOpensMasterApp(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void monitorOpensMasterAppOnceInstalled() {
        Intent start = new Intent().putExtra("SOURCE_PACKAGE_ID", "com.game").putExtra("SOURCE_SDK_KEY", "KEY");
        // create registers the receiver before the start command stores the ids.
        MasterAppMonitorService service = Robolectric.buildService(MasterAppMonitorService.class, start)
                .create().startCommand(0, 1).get();
        installMasterApp();
        for (String added : new String[] {"com.other", MASTER_APP}) {
            // Checked before each broadcast, so after the unrelated package nothing may have
            // started and the service must still run.
            assertNull(shadowOf(game).getNextStartedActivity());
            assertFalse(shadowOf(service).isStoppedBySelf());
            game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + added)));
            looper.idle();
        }
        Intent launch = shadowOf(game).getNextStartedActivity();
        assertOpensMasterApp(launch);
        // Set because the activity is started from a service.
        assertNotEquals(0, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void closes() {
        assertFalse(open(ThemeColor.PINK, R.id.close_btn).isShowing());
        assertFalse(open(ThemeColor.PINK, R.id.act_btn, R.id.success_return_game_btn).isShowing());
    }

    @Test
    public void aboutSylatiaRegistersEventAndLinksToStore() {
        TextView about = open(ThemeColor.PINK, R.id.about_sylatia_tv).findViewById(R.id.about_sylatia_tv);
        // Index 0 is the first log under this tag in this test.
        assertEquals("Register event: EVENT_CLICK_WHAT_IS_SHAZING", ShadowLog.getLogsForTag("SDKServiceBroker").get(0).msg);
        assertEquals(STORE, about.getUrls()[0].getURL());
    }
}
