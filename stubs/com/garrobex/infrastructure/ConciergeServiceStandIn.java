package com.garrobex.infrastructure;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.privacyfilter.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the concierge service of the host app (package com.garrobex.infrastructure), the
 * provider at content://com.garrobex.concierge.service. It lists the host's own module (the
 * common infrastructure com.garrobex:bbci) and answers the permission checks with whether the
 * permissions of ConciergeContract.ALL_PERMISSIONS are granted; it requests none.
 */
public class ConciergeServiceStandIn extends HostProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        switch (method) {
            case "getModuleList":
                answer.putString("createdDate", "2024-01-01");
                answer.putString("commonInfrastructure", "com.garrobex:bbci");
                answer.putString("com.garrobex:bbci.package", "com.garrobex.infrastructure");
                answer.putString("com.garrobex:bbci.public-name", getContext().getString(R.string.apiconcierge_blackberry_services_name));
                answer.putStringArrayList("com.garrobex:bbci.modules", new ArrayList<>(Collections.singletonList("com.garrobex:bbci:1.0")));
                return answer;
            case "com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST":
            case "com.garrobex.concierge.CHECK_PERMISSIONS":
                boolean granted = true;
                for (String permission : ConciergeContract.ALL_PERMISSIONS) {
                    granted &= getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                }
                answer.putBoolean("com.garrobex.extra.EXTRA_RESULT", granted);
                return answer;
            default:
                // MOVE_PERMISSION_TO_FRONT: no permission screen of the host to bring forward
                return null;
        }
    }
}
