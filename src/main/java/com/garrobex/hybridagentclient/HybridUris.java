package com.garrobex.hybridagentclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * This class provides functionality for building URIs for the HybridAgent's HybridClientContentProvider.
 *
 * @hide
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HybridUris {

  /**
   * The HybridClientContentProvider URI prefix.
   */
  private static String QUERY_PREFIX = "content://hybridclientcontentprovider/query?content://";


  /**
   * Returns the UserHandle of the other profile. On a managed scenario device, the target URI
   * should be in the Owner profile. A badged App could have two other profiles. In this case,
   * the first non-self UserHandle will be used as the other profile. If there is no other
   * profile, the own UserHandle is used.
   *
   * @param context The context used to get the user manager.
   * @return the int value of the UserHandle
   */
  public static int getOtherProfileId(Context context) {
    UserHandle otherProfileID = null;
    UserHandle self = null;

    UserManager userManager =
        (UserManager)context.getSystemService(Context.USER_SERVICE);

    self = android.os.Process.myUserHandle();

    List<UserHandle> handles = null;
    if (userManager != null) {
      // getUserProfiles includes the caller's own profile. The first non-self entry, in list
      // order, is chosen.
      handles = userManager.getUserProfiles();
      for (UserHandle profile: handles) {
        if (!self.equals(profile)) {
          otherProfileID = profile;
          break;
        }
      }
    }
    if (otherProfileID == null) {
      otherProfileID = self;
    }

    // The id returned is the UserHandle's hashCode.
    return otherProfileID.hashCode();
  }


  public static Uri buildProxyUri(Uri badgedUri, int otherProfileId, int callingUid)  {
    Uri proxyUri = null;
    try {
      String targetUriString = URLEncoder.encode(badgedUri.toString(),"UTF-8");
      proxyUri = Uri.parse(QUERY_PREFIX + otherProfileId + "@" + targetUriString);
      Uri.Builder builder = proxyUri.buildUpon();
      // The calling UID travels as the fragment, so "...@<target>" becomes "...@<target>#10123".
      builder.fragment(Integer.toString(callingUid));
      proxyUri = builder.build();
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every Java platform must support. Only on this path would null be
      // returned.
      e.printStackTrace();
    }
    return proxyUri;
  }

}
