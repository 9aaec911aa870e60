package com.garrobex.infrastructure;

import android.os.Bundle;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.concierge.LicenseState;

/**
 * Stand-in for the licensing service of the host app (package com.garrobex.infrastructure), the
 * provider at content://com.garrobex.licensing.service. Method "1" answers the licence of the
 * package given as argument: unpaid (NOT_PAID, not valid) for every package, unless a test sets
 * another state with setLicense.
 */
public class LicensingServiceStandIn extends HostProvider {

    private LicenseState state = LicenseState.NOT_PAID;
    private int trialTimeLeft = -1;
    private int nagCount = 0;

    /** Sets the licence this service answers from now on (tests only). */
    public synchronized void setLicense(LicenseState state, int trialTimeLeft, int nagCount) {
        this.state = state;
        this.trialTimeLeft = trialTimeLeft;
        this.nagCount = nagCount;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"1".equals(method) || arg == null) {
            return null;
        }
        ConciergeContract.ConciergeLicenseQueryResult result = new ConciergeContract.ConciergeLicenseQueryResult();
        result.licenseState = state;
        result.valid = state == LicenseState.PAID || state == LicenseState.TRIAL;
        // Where ConciergeManager.fetchLicenseState reads the trial time and the nag count
        result.seats = trialTimeLeft;
        result.trialDaysLeft = nagCount;
        Bundle payload = new Bundle();
        payload.putParcelable("com.garrobex.extra.EXTRA_RESULT", result);
        Bundle answer = new Bundle();
        answer.putBundle("com.garrobex.extra.EXTRA_RESULT", payload);
        return answer;
    }
}
