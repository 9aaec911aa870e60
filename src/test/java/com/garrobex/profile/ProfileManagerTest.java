/*
 * Checks `ProfileManager`'s profile list, its managed-profile test and its provider calls within
 * the current profile. The list is cached until a MANAGED_PROFILE_ADDED broadcast arrives, unless
 * a profile or device owner is set, in which case it is read afresh. `resetProfileManager` clears
 * the static caches through reflection. CrossProfileTest also calls it, so every test starts from
 * an empty cache and a reset cross-profile state.
 */
package com.garrobex.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.UserManager;

import com.garrobex.concierge.ProfileSelector;
import com.garrobex.hybridagent.HybridAgentStandIn;
import com.garrobex.hybridagentclient.CrossProfileState;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    private Context context;
    private ShadowUserManager users;

    @Before
    public void setUp() throws Exception {
        resetProfileManager();
        context = RuntimeEnvironment.getApplication();
        users = shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE));
    }

    /** Clears ProfileManager's static caches; only the cross-profile state has a call of its own. */
    static void resetProfileManager() throws Exception {
        // The field names must match `ProfileManager`'s declared statics, or `getDeclaredField`
        // throws `NoSuchFieldException`. A byte field is set to 0, and every other field is set to
        // null.
        for (String name : new String[] {"currentProfile", "cachedProfiles", "profileChangeReceiver", "profileOwnerCacheState"}) {
            Field field = ProfileManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == byte.class ? (Object) (byte) 0 : null);
        }
        // The cross-profile state is not among these fields; it has a reset call of its own.
        ProfileManager.resetCrossProfileState();
    }

    @Test
    public void personalAndManagedProfilesAndCallsInTheCurrentOne() throws Exception {
        users.addProfile(0, 10, "work", ShadowUserManager.FLAG_MANAGED_PROFILE);
        Robolectric.setupContentProvider(HybridAgentStandIn.class, "hybridclientcontentprovider");
        // With no owner set, the current user is serial 0 and is also the oldest profile. The
        // managed work profile follows it in the list.
        Profile current = ProfileManager.getCurrentProfile(context);
        Profile work = Profile.ofSerialNumber(10);

        assertEquals(Profile.ofSerialNumber(0), current);
        assertArrayEquals(new Profile[] {current, work}, ProfileManager.getProfiles(context));
        assertEquals(current, ProfileManager.getOldestProfile(context));
        assertFalse(ProfileManager.isManagedProfile(context, current));
        assertTrue(ProfileManager.isManagedProfile(context, work));
        // Cross-profile is disabled, so the active profile is the current one.
        assertEquals(current, ProfileSelector.getActiveProfile(context));

        String method = "com.garrobex.HybridAgent.getCrossProfileState";
        // A call to the current profile, user 0, reaches the registered agent, which reports
        // DISABLED.
        assertEquals(CrossProfileState.DISABLED, ProfileManager.callProvider(context, 0,
                Uri.parse("content://hybridclientcontentprovider"), method, null, null).getSerializable(method + ".result"));
        // No provider is registered under the licensing authority, so the call returns null.
        assertNull(ProfileManager.callProvider(context, 0,
                Uri.parse("content://com.garrobex.licensing.service"), "1", context.getPackageName(), null));
    }

    @Test
    public void profileListIsCachedUntilAManagedProfileIsAdded() {
        assertEquals(1, ProfileManager.getProfiles(context).length);
        users.addProfile(0, 10, "work", ShadowUserManager.FLAG_MANAGED_PROFILE);
        // The first read was cached, so adding a profile without the broadcast changes nothing.
        assertEquals(1, ProfileManager.getProfiles(context).length);

        // The broadcast clears the cache; after the looper is drained, the next read sees both
        // profiles.
        context.sendBroadcast(new Intent("android.intent.action.MANAGED_PROFILE_ADDED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ProfileManager.getProfiles(context).length);
    }

    @Test
    public void ownersMakeProfilesManagedAndTurnTheCacheOff() {
        Profile current = ProfileManager.getCurrentProfile(context);
        Profile other = Profile.ofSerialNumber(10);
        ComponentName admin = new ComponentName("com.example.owner", "com.example.owner.Admin");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // A profile owner makes only the current profile managed; a device owner then makes other
        // profiles managed too.
        shadowOf(dpm).setProfileOwner(admin);
        assertTrue(ProfileManager.isManagedProfile(context, current));
        assertFalse(ProfileManager.isManagedProfile(context, other));
        shadowOf(dpm).setDeviceOwner(admin);
        assertTrue(ProfileManager.isManagedProfile(context, other));

        users.addProfile(0, 10, "work", ShadowUserManager.FLAG_MANAGED_PROFILE);
        // With owners set, the list is read afresh, so the new profile shows up without a
        // broadcast.
        assertEquals(2, ProfileManager.getProfiles(context).length);
    }
}
