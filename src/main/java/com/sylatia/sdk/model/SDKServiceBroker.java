/*
 * A process-wide singleton that holds what the purchase dialog reads: whether an in-game trial is
 * allowed, its length in days, the carousel images, the price and the trial. Setters store values
 * in memory and getters return them unchanged. getTrialPeriod is the exception: it makes an
 * unactivated trial when none is stored.
 */
package com.sylatia.sdk.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** What the Sylatia service tells the SDK; the service fills it through the setters. */
public class SDKServiceBroker {

    /**
     * Created eagerly and shared by every caller, so tests must reset each field before use.
     */
    private static final SDKServiceBroker INSTANCE = new SDKServiceBroker();

    private boolean inGameTrialAllowed;
    private int trialDays;
    /**
     * Callers get an empty list, not null, until a list is set.
     */
    private List<String> gameImageList = new ArrayList<>();
    // null while the price is unknown
    private ShazingInfo shazingInfo;
    // null until the user starts a trial
    private TrialPeriod trialPeriod;

    public static SDKServiceBroker getInstance() {
        return INSTANCE;
    }

    public boolean inGameTrialAllowed() {
        return inGameTrialAllowed;
    }

    public void setInGameTrialAllowed(boolean inGameTrialAllowed) {
        this.inGameTrialAllowed = inGameTrialAllowed;
    }

    public int getTrialDays() {
        return trialDays;
    }

    public void setTrialDays(int trialDays) {
        this.trialDays = trialDays;
    }

    public List<String> getGameImageList() {
        return gameImageList;
    }

    public void setGameImageList(List<String> gameImageList) {
        // Keeps the given list object itself; passing null replaces the empty default.
        this.gameImageList = gameImageList;
    }

    public ShazingInfo getShazingInfo() {
        return shazingInfo;
    }

    public void setShazingInfo(ShazingInfo shazingInfo) {
        this.shazingInfo = shazingInfo;
    }

    public TrialPeriod getTrialPeriod() {
        // The fallback has a start of -1, so isTrialActivated is false, and uses the current
        // trialDays; with 7 days it is an untaken seven-day trial. A new object is made on each
        // call and is not stored.
        return trialPeriod != null ? trialPeriod : new TrialPeriod(-1, trialDays);
    }

    public void setTrialPeriod(TrialPeriod trialPeriod) {
        this.trialPeriod = trialPeriod;
    }

    public void registerEvent(String event) {
        // Only logs at debug level, under the tag the tests read back.
        Log.d("SDKServiceBroker", "Register event: " + event);
    }
}
