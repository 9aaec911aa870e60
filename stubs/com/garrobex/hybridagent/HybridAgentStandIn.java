package com.garrobex.hybridagent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.hybridagentclient.CrossProfileState;

/**
 * Stand-in for the hybrid agent, another app on the device whose provider
 * (content://hybridclientcontentprovider) reports the cross-profile state and carries calls over
 * to the other profile. It holds the state a test sets, and carries a wrapped call out on the named
 * provider of this device.
 */
public class HybridAgentStandIn extends ContentProvider {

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

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
