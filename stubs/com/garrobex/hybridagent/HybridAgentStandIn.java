package com.garrobex.hybridagent;

import android.net.Uri;
import android.os.Bundle;

import com.garrobex.hybridagentclient.CrossProfileState;
import com.garrobex.infrastructure.HostProvider;

/**
 * Stand-in for the hybrid agent, another app on the device whose provider
 * (content://hybridclientcontentprovider) reports the cross-profile state and carries calls over
 * to the other profile. It holds the state a test sets, and carries a wrapped call out on the named
 * provider of this device.
 */
public class HybridAgentStandIn extends HostProvider {

    private CrossProfileState crossProfileState = CrossProfileState.DISABLED;

    /** Sets the state answered to getCrossProfileState. */
    public void setCrossProfileState(CrossProfileState state) {
        crossProfileState = state;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("com.garrobex.HybridAgent.getCrossProfileState".equals(method)) {
            Bundle result = new Bundle();
            result.putSerializable("com.garrobex.HybridAgent.getCrossProfileState.result", crossProfileState);
            return result;
        }
        if ("com.garrobex.hybridagent.callCommand".equals(method)) {
            return getContext().getContentResolver().call(
                    Uri.parse(extras.getString("com.garrobex.hybridagent.authority")),
                    extras.getString("com.garrobex.hybridagent.method"),
                    extras.getString("com.garrobex.hybridagent.arg"),
                    extras.getBundle("com.garrobex.hybridagent.extras"));
        }
        return null;
    }
}
