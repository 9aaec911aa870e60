/*
 * Asks the licensing provider, under the active profile, for method 2 without a package name,
 * after making sure the manager's license broadcast receiver is registered. Both context and
 * manager must be set before execute, because runQuery dereferences them on the background thread.
 */
package com.garrobex.concierge;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.profile.ProfileManager;

/**
 * Explicitly query ET
 */
class EtQueryTask extends AsyncTask<Void, Void, Bundle> {

    /** The context to make all the calls with **/
    Context context = null;
    /** Reference to the outer concierge manager */
    ConciergeManager manager = null;


    @Override
    protected Bundle doInBackground(Void... params) {
        return runQuery(params);
    }

    @Override
    protected void onPostExecute(Bundle resultBundle) {
        handleResult(resultBundle);
    }

    protected Bundle runQuery(Void... params) {
        if(!manager.lcsReceiver.isRegistered()) {
            Context applicationContext = context.getApplicationContext();
            manager.lcsReceiver.register(applicationContext);
        }

        Bundle result = null;
        try {
            Uri licenseService = Uri.parse("content://com.garrobex.licensing.service");
            result =ProfileManager.callProvider(context, ProfileSelector.getActiveProfile(context).serialNumber, licenseService, Integer.toString(2),null,null);
        } catch(Exception e) {
            Log.e("Concierge", "error calling ET in service");
        }
        return result;
    }

    protected void handleResult(Bundle resultBundle) {
        // The result bundle is ignored, so even a null from a failed call sets the flag to true.
        manager.lastResultFlag = true;
    }
}
