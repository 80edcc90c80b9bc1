/*
 * Models a trial as a start time and a length in days, both fixed at creation. Activation, expiry
 * and the time left are worked out from the wall clock on every call, so the results change as
 * time passes with no update needed.
 */
package com.sylatia.sdk.model;

import android.content.Context;
import android.content.res.Resources;

import com.sylatia.sdk.R;

/** The in-game trial: a number of days from the moment the user activates it. */
public class TrialPeriod {

    /**
     * Milliseconds.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    private final long startMillis; // -1 while not activated
    private final int days;

    /**
     * Package-private, so code outside the package gets trials only from getInstance or the
     * broker's fallback.
     */
    TrialPeriod(long startMillis, int days) {
        this.startMillis = startMillis;
        this.days = days;
    }

    /** A new trial that starts now and lasts the broker's trial days. */
    public static TrialPeriod getInstance() {
        return new TrialPeriod(System.currentTimeMillis(), SDKServiceBroker.getInstance().getTrialDays());
    }

    public boolean isTrialActivated() {
        return startMillis >= 0;
    }

    public boolean hasExpired() {
        // An unactivated trial never expires. days * DAY is computed as a long, because DAY is
        // long.
        return isTrialActivated() && System.currentTimeMillis() >= startMillis + days * DAY;
    }

    /** The time left (not activated: the whole length) in words, e.g. "2 days 5 hours". */
    public String getTimeLeftFormatted(Context context, boolean wholeDays) {
        // Clamped at 0 after expiry. Worked example: a 7-day trial started 90 minutes ago leaves
        // 166.5 hours, which is 6 days and 22 hours; the leftover 30 minutes are dropped by the
        // integer division.
        long left = isTrialActivated() ? Math.max(0, startMillis + days * DAY - System.currentTimeMillis()) : days * DAY;
        int leftDays = (int) (left / DAY);
        int leftHours = (int) (left % DAY / HOUR);
        Resources res = context.getResources();
        String daysText = res.getQuantityString(R.plurals.days, leftDays, leftDays);
        String hoursText = res.getQuantityString(R.plurals.hours, leftHours, leftHours);
        // Shows days only when wholeDays is set or when the remainder is whole days, so this can
        // read "0 days". Otherwise, with less than a day left, it shows hours alone.
        if (wholeDays || leftHours == 0) {
            return daysText;
        }
        return leftDays == 0 ? hoursText : daysText + " " + hoursText;
    }
}
