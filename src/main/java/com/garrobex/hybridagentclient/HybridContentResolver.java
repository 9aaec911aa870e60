package com.garrobex.hybridagentclient;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

public class HybridContentResolver {

  private static final Uri AUTHORITY_URI = Uri.parse("content://hybridclientcontentprovider");

  /**
   * Convenience method to query the OtherProfile to determine the CrossProfileState.
   * @param userId         hashcode of Other Profile's UserHandle
   * @param context  ApplicationContext of client
   * @param callingUid  the UID of the calling application
   * @return The CrossProfileState, or UNKNOWN on error.
   */
  public static CrossProfileState getCrossProfileState(int userId, Context context, int callingUid) {
    CrossProfileState crossProfileState = CrossProfileState.UNKNOWN;
    try {
      Bundle extras = new Bundle(1);
      extras.putInt("com.garrobex.hybridagent.callingApplication.uid", callingUid);
      Uri contentUri = HybridUris.buildProxyUri(Uri.EMPTY, userId, callingUid);
      Bundle result = context.getContentResolver().call(contentUri,
          "com.garrobex.HybridAgent.getCrossProfileState",
          Integer.toString(userId),
          extras);

      // A null result surfaces as a NullPointerException. It is caught below, and the method
      // returns UNKNOWN.
      crossProfileState = (CrossProfileState)
          result.getSerializable("com.garrobex.HybridAgent.getCrossProfileState.result");

    } catch (IllegalArgumentException
        | NullPointerException
        | IllegalStateException ise) {
      Log.e("HybridContentResolver", "getCrossProfileState error", ise);
    }
    return crossProfileState;

  }

  /**
   * Communicates with a ContentProvider published on the hybrid profile.
   * @param uri - The URI to the provider.
   * @param method - The call method
   * @param arg - For some calls this will indicate the target user profile
   * @param extras - Call parameters
   * @return The Bundle containing response data.
   */
  public static Bundle callProvider(Uri uri,
                                    String method,
                                    String arg,
                                    Bundle extras,
                                    Context context,
                                    int callingUid) throws RemoteException {
    // The target profile is resolved again on every call.
    return callProviderForUid(uri, method, arg, extras, HybridUris.getOtherProfileId(context), context, callingUid);
  }

  /**
   * Queries a ContentProvider published on the hybrid profile.
   * @param uri - The URI to the provider.
   * @param method - The call method
   * @param arg - For some calls this will indicate the target user profile
   * @param extras - Call parameters
   * @param userId - The id of the target profile
   * @return The Bundle containing response data.
   */
  public static Bundle callProviderForUid(Uri uri,
                                         String method,
                                         String arg,
                                         Bundle extras,
                                         int userId,
                                         Context context,
                                         int callingUid) throws RemoteException {
    ContentProviderClient client = null;
    try {
      if (uri == null) {
        // This is thrown inside the try, but only IllegalStateException is caught, so it reaches
        // the caller. The finally block runs with client still null.
        throw new NullPointerException("Authority can not be null.");
      }
      // The original URI, method, arg and extras are wrapped under hybridagent keys. The outer
      // call's arg carries the target profile id instead.
      Bundle callingBundle = new Bundle(5);
      callingBundle.putString("com.garrobex.hybridagent.method", method);
      callingBundle.putString("com.garrobex.hybridagent.arg", arg);
      callingBundle.putBundle("com.garrobex.hybridagent.extras", extras);
      callingBundle.putString("com.garrobex.hybridagent.authority", uri.toString());
      callingBundle.putInt("com.garrobex.hybridagent.callingApplication.uid", callingUid);

      // Get a ContentProviderClient reference to the hybrid client content provider.
      client = context.getContentResolver()
          .acquireUnstableContentProviderClient(AUTHORITY_URI);
      // A missing provider yields an empty Bundle rather than null.
      if (client == null) {
        // provider not available: return default result.
        return new Bundle();
      }

      return client
            .call("com.garrobex.hybridagent.callCommand",
                Integer.toString(userId),
                callingBundle);

    } catch (IllegalStateException ex) {
      Log.e("HybridContentResolver", "ContentResolver.call() error: ", ex);

      // return default result!
      return new Bundle();

    } finally {
      // The client is released on every path, including the early returns and exceptions.
      if (client != null) {
        client.release();
      }
    }
  }
}
