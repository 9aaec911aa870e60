package com.garrobex.infrastructure;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the purchase screen of the host app (package com.garrobex.infrastructure), opened
 * with the action com.garrobex.concierge.action.LICENSE_PURCHASE. It sells nothing: it finishes
 * at once with RESULT_CANCELED, so the licence stays as it was.
 */
public class PurchaseActivityStandIn extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
