/*
 * Shows a full-screen, themed dialog that offers an in-game trial or sends the player to a
 * separate master app, then swaps to a success layout once a trial starts. The constructor reads
 * the trial state from SDKServiceBroker. onCreate applies the theme colour before inflating the
 * first layout. initLayout swaps between the offer layout and the success layout, and each swap
 * rebuilds the shared top bar. Every clickable view routes to the single onClick, which branches
 * on view id. openMasterApp either launches the installed master app with the caller's ids, or
 * copies them to the clipboard, opens its store page and starts a monitor service.
 */
package com.sylatia.sdk.presentation;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.safedk.android.utils.Logger;
import com.sylatia.commonlib.ParticleView;
import com.sylatia.sdk.MasterAppMonitorService;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import java.util.Locale;

public class PurchaseDialog extends Dialog implements View.OnClickListener {

    private String appName;
    private String packageId;
    private String sdkKey;
    /**
     * Holds the trial object read from the broker at construction and is never reassigned, so it
     * keeps that object even after onClick stores a new one in the broker.
     */
    private final TrialPeriod trialPeriod;
    /**
     * Filled only by setTheme, so it is valid only after onCreate has run; initSuccessLayout reads
     * it for the confetti colour.
     */
    private int themeColorResource;
    private Sylatia.ThemeColor themeColor;

    /**
     * themeColor must not be null, because setTheme and the colour getters switch on it, and a
     * switch on a null enum throws NullPointerException.
     */
    public PurchaseDialog(Context context, String appName, String packageId, String sdkKey, Sylatia.ThemeColor themeColor) {
        super(context, R.style.PurchaseDialog);
        trialPeriod = SDKServiceBroker.getInstance().getTrialPeriod();
        this.appName = appName;
        this.packageId = packageId;
        this.sdkKey = sdkKey;
        this.themeColor = themeColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any layout is inflated, so themed attributes in
        // the layouts resolve against the chosen style; it also sets themeColorResource.
        setTheme();
        super.onCreate(savedInstanceState);

        // render the dialog fullscreen when it's created
        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Android requires window features to be requested before content is added, so this must
        // stay ahead of initLayout's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initLayout(R.layout.layout_purchase_dialog);
    }

    @Override
    public void onClick(View view) {
        // If the trial is not yet active and the broker allows in-game trials, the trial starts
        // and the dialog stays open on the success layout; in every other case, the player is sent
        // to the master app, which also dismisses the dialog.
        if (view.getId() == R.id.act_btn) {
            if (!trialPeriod.isTrialActivated()
                    && SDKServiceBroker.getInstance().inGameTrialAllowed()) {
                SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
                SDKServiceBroker.getInstance().registerEvent("EVENT_CLICK_WHAT_IS_SHAZING");
                initLayout(R.layout.layout_trial_success);
            } else {
                openMasterApp();
            }
        } else if (view.getId() == R.id.success_master_app_tv) {
            openMasterApp();
        } else if (view.getId() == R.id.success_return_game_btn) {
            dismiss();
        } else if(view.getId() == R.id.close_btn){
            dismiss();
        } else if (view.getId() == R.id.about_sylatia_tv){
            SDKServiceBroker.getInstance().registerEvent("EVENT_CLICK_WHAT_IS_SHAZING");
        }
    }

    /**
     * setContentView replaces the whole view tree, so the listeners and texts from the previous
     * layout are lost and must be wired again. Both layouts must contain the three top-bar ids,
     * since initTopBar uses them without null checks.
     */
    private void initLayout(int layoutID) {
        setContentView(layoutID);

        initTopBar();
        if (layoutID == R.layout.layout_purchase_dialog) {
            initTrialPurchaseLayout();
        } else if (layoutID == R.layout.layout_trial_success) {
            initSuccessLayout();
        }
    }

    private void setTheme(){
        int theme;
        // For example, GREEN selects AppTheme_Green with green_primary; GOLD and any unlisted
        // value fall through to the gold style.
        switch (themeColor){
            case PINK:
                theme = R.style.AppTheme_Pink;
                themeColorResource = R.color.pink_primary;
                break;
            case GREEN:
                theme = R.style.AppTheme_Green;
                themeColorResource = R.color.green_primary;
                break;
            case BLUE:
                theme = R.style.AppTheme_Blue;
                themeColorResource = R.color.blue_primary;
                break;
            case GOLD:
            default:
                theme = R.style.AppTheme_Gold;
                themeColorResource = R.color.gold_primary;
                break;
        }
        getContext().setTheme(theme);
    }

    private void initTopBar() {
        TextView title = findViewById(R.id.purchase_title_tv);
        ImageView exit = findViewById(R.id.close_btn);
        ImageView logo = findViewById(R.id.logo_iv);

        // Set top bar
        String headerText = getContext().getString(R.string.top_bar_header, appName);
        title.setText(headerText);
        title.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Uses the same colour mapping as setTheme, but it is derived again from themeColor rather
        // than read from themeColorResource.
        int primaryColor = getPrimaryColorResource();

        ImageViewCompat.setImageTintList(exit, ColorStateList.valueOf(getContext().getResources().getColor(primaryColor)));
        ImageViewCompat.setImageTintList(logo, ColorStateList.valueOf(getContext().getResources().getColor(primaryColor)));
        exit.setOnClickListener(this);
    }

    /**
     * Chooses among three states. Trials are not allowed: offer the paid product. A trial is
     * allowed but not started: offer it for free. A trial is already activated: show the time left
     * or that it has expired, together with the price.
     */
    private void initTrialPurchaseLayout() {
        RecyclerView gameImageRc = findViewById(R.id.game_image_rc);
        gameImageRc.setAdapter(new GameImageAdapter(Glide.with(getContext().getApplicationContext()),
                SDKServiceBroker.getInstance().getGameImageList()));
        gameImageRc.setHasFixedSize(true);

        // wire the carousel up to helper (reacting paging)
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        pagerSnapHelper.attachToRecyclerView(gameImageRc);

        // wire the indicator decorator to the carousel (so they will be in sync)
        gameImageRc.addItemDecoration(new DotIndicatorDecoration(getContext(), getPrimaryColorResource(), getSecondaryColorResource()));

        // wire the event handler to the action button
        TextView aboutSylatia = findViewById(R.id.about_sylatia_tv);
        aboutSylatia.setMovementMethod(LinkMovementMethod.getInstance());
        aboutSylatia.setOnClickListener(this);

        Button actBtn = findViewById(R.id.act_btn);
        actBtn.setOnClickListener(this);

        TextView benefitsTv = findViewById(R.id.benefits_tv);
        TextView additionalBenefits = findViewById(R.id.additional_benefits_tv);
        Resources res = getContext().getApplicationContext().getResources();

        if (!SDKServiceBroker.getInstance().inGameTrialAllowed()) {
            actBtn.setText(getContext().getString(R.string.act_btn));
            // getDimension returns pixels, so the size is set with COMPLEX_UNIT_PX to avoid
            // scaling it twice.
            actBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.action_button_bigger_text));
            // Any exception thrown while reading the price falls back to a message that needs no
            // price, so the dialog still renders.
            try {
                String price = SDKServiceBroker.getInstance().getShazingInfo().getPrice();
                String formattedText = getContext().getString(R.string.no_trial_benefits, price);
                benefitsTv.setText(formattedText);
            } catch (Exception e) {
                benefitsTv.setText(getContext().getString(R.string.failed_no_trial_benefits));
            }

            additionalBenefits.setVisibility(View.GONE);

        } else if (!trialPeriod.isTrialActivated()) {
            String timePeriod = getContext().getString(R.string.try_x_for_free,
                    trialPeriod.getTimeLeftFormatted(getContext(), true));

            // Locale.US makes the upper-casing independent of the device language, so
            // locale-specific case rules cannot change the letters.
            actBtn.setText(timePeriod.toUpperCase(Locale.US));
            actBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.action_button_text));

            benefitsTv.setText(getContext().getString(R.string.trial_free_benefits));
            benefitsTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.huge_text_size));
            additionalBenefits.setVisibility(View.VISIBLE);

        } else {
            String newTitle = getContext().getString(R.string.act_btn);
            actBtn.setText(newTitle);
            actBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.action_button_bigger_text));

            additionalBenefits.setVisibility(View.GONE);

            // Both the success path and the fallback path split again on hasExpired, so expired
            // and running trials each get a text with the price and one without.
            try {
                String price = SDKServiceBroker.getInstance().getShazingInfo().getPrice();

                if (trialPeriod.hasExpired()) {
                    String formattedText = getContext().getString(R.string.expired_trial_benefits, price);
                    benefitsTv.setText(formattedText);
                    benefitsTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.huge_text_size));
                } else {
                    String formattedText = getContext().getString(R.string.trial_activated_x_left,
                            trialPeriod.getTimeLeftFormatted(getContext(), false),
                            price);

                    benefitsTv.setText(formattedText);
                    benefitsTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.bigger_text_size));
                }
            } catch (Exception e) {
                if (trialPeriod.hasExpired()) {
                    benefitsTv.setText(getContext().getString(R.string.failed_expired_trial_benefits));
                    benefitsTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.huge_text_size));
                } else {
                    String formattedText = getContext().getString(R.string.failed_trial_activated_x_left,
                            trialPeriod.getTimeLeftFormatted(getContext(), false));

                    benefitsTv.setText(formattedText);
                    benefitsTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.bigger_text_size));
                }
            }
        }
    }

    private void initSuccessLayout() {
        Button closePurchaseDialog = findViewById(R.id.success_return_game_btn);
        TextView successBenefits = findViewById(R.id.success_trial_benefits_tv);
        TextView masterApp = findViewById(R.id.success_master_app_tv);
        ParticleView confettiView = findViewById(R.id.success_confetti_lav);
        // themeColorResource is already set, because setTheme ran in onCreate before any click
        // could load this layout.
        confettiView.setColor(getContext().getResources().getColor(themeColorResource));

        closePurchaseDialog.setOnClickListener(this);

        successBenefits.setText(getContext().getResources().getString(R.string.success_trial_benefits,
                SDKServiceBroker.getInstance().getTrialDays()));

        masterApp.setOnClickListener(this);

        // The button's window position is only known after layout, so the confetti origin is
        // computed in the first global layout callback.
        closePurchaseDialog.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int[] pos = new int[2];
                        closePurchaseDialog.getLocationInWindow(pos);
                        // Centre of the button in window coordinates; a button at (100, 800) with
                        // size 201 by 60 gives the point (200.5, 830). Dividing by 2.0f keeps the
                        // half pixel.
                        confettiView.playAnimation(new PointF(pos[0] + closePurchaseDialog.getWidth() / 2.0f,
                                pos[1] + closePurchaseDialog.getHeight() / 2.0f));

                        // Removing the listener after the first pass makes the animation play
                        // once, not on every later relayout.
                        closePurchaseDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    private void openMasterApp() {
        // The launch intent is null when the target package is not installed or has no launcher
        // entry, and that result chooses between the two branches.
        Intent launchApp = getContext().getPackageManager().getLaunchIntentForPackage("com.multiscription.app");

        if (launchApp != null) {
            // The dialog's package id and SDK key travel as extras, so the launched app can tell
            // which game opened it.
            launchApp.putExtra("MASTER_APP_OPENED_WITHIN_GAME", true);
            launchApp.putExtra("SOURCE_APPLICATION_PACKAGE_ID", packageId);
            launchApp.putExtra("SOURCE_APPLICATION_SDK_KEY", sdkKey);
            startActivity(getContext(), launchApp);
        } else {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            // The clipboard holds the key and package joined by a comma; for example, key k1 and
            // package p.game give k1,p.game.
            ClipData clip = ClipData.newPlainText("Sylatia", sdkKey + "," + packageId);

            Log.d("PurchaseDialog", "Copy to clipboard: package = " + packageId);

            clipboard.setPrimaryClip(clip);

            // Opens the store listing for the same fixed package that was looked up above.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.multiscription.app"));
            startActivity(getContext(), myIntent);

            // The same two ids go to the monitor service, here under SOURCE_PACKAGE_ID and
            // SOURCE_SDK_KEY, which differ from the extra names used in the launch branch.
            Intent intent = new Intent(getContext(), MasterAppMonitorService.class);
            intent.putExtra("SOURCE_PACKAGE_ID", packageId);
            intent.putExtra("SOURCE_SDK_KEY", sdkKey);
            getContext().startService(intent);

        }
        // Runs in both branches, so the dialog always closes once the player leaves for the master
        // app or its store page.
        dismiss();
    }

    /**
     * PINK, GREEN and BLUE map to their own primary colours; GOLD and any other value give
     * gold_primary.
     */
    private int getPrimaryColorResource(){
        int primaryColor;
        switch (themeColor){
            case PINK:
                primaryColor = R.color.pink_primary;
                break;
            case GREEN:
                primaryColor = R.color.green_primary;
                break;
            case BLUE:
                primaryColor = R.color.blue_primary;
                break;
            case GOLD:
                primaryColor = R.color.gold_primary;
                break;
            default:
                primaryColor = R.color.gold_primary;
                break;
        }
        return primaryColor;
    }

    /**
     * Follows the same mapping as getPrimaryColorResource but returns the secondary shade, which
     * the carousel's dot indicator receives alongside the primary.
     */
    private int getSecondaryColorResource(){
        int secondaryColor;
        switch (themeColor){
            case PINK:
                secondaryColor = R.color.pink_secondary;
                break;
            case GREEN:
                secondaryColor = R.color.green_secondary;
                break;
            case BLUE:
                secondaryColor = R.color.blue_secondary;
                break;
            case GOLD:
                secondaryColor = R.color.gold_secondary;
                break;
            default:
                secondaryColor = R.color.gold_secondary;
                break;
        }
        return secondaryColor;
    }

    // logs the call and starts the activity, ignoring a null intent
    public static void startActivity(Context context, Intent intent) {
        // The log line is a fixed text and is written before the null check, so it appears even
        // when nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
