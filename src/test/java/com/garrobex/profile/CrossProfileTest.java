/*
 * Checks how `ProfileManager` reaches the other profile through the agent content provider,
 * depending on the cross-profile state. The agent's state is changed directly, and `agentSays`
 * also sends the state-changed broadcast that `ProfileManager` listens for. Calls to profile 10 go
 * through only while the state is ENABLED. A DISABLED_RECHECK state is asked again after a second,
 * but a plain DISABLED is not. Observers hear each broadcast change until they are removed.
 * `setUp` clears `ProfileManager`'s static caches and adds managed profile 10 to user 0.
 */
package com.garrobex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.concierge.ProfileSelector;
import com.garrobex.hybridagent.HybridAgentStandIn;
import com.garrobex.hybridagentclient.CrossProfileState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

@RunWith(RobolectricTestRunner.class)
public class CrossProfileTest {

    /**
     * Provider method that returns the agent's state; the answer is stored under this name plus
     * ".result".
     */
    private static final String GET_STATE = "com.garrobex.HybridAgent.getCrossProfileState";
    private static final Uri AGENT = Uri.parse("content://hybridclientcontentprovider");

    private Context context;
    private ShadowUserManager users;
    private HybridAgentStandIn agent;

    @Before
    public void setUp() throws Exception {
        // `ProfileManager` keeps its state in static fields, so it is cleared before each test.
        ProfileManagerTest.resetProfileManager();
        context = RuntimeEnvironment.getApplication();
        users = shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE));
        users.addProfile(0, 10, "work", ShadowUserManager.FLAG_MANAGED_PROFILE);
    }

    /** The agent changes its state and sends the broadcast, as the host does. */
    private void agentSays(CrossProfileState state) {
        agent.setCrossProfileState(state);
        context.sendBroadcast(new Intent("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callsToTheOtherProfileGoThroughTheAgentWhileEnabled() throws Exception {
        assertFalse(ProfileManager.isCrossProfileEnabled(context));
        // With no provider registered under the authority, the state reads as disabled and the
        // call returns null.
        assertNull(ProfileManager.callProvider(context, 10, AGENT, GET_STATE, null, null));

        // Registers the agent under the authority of `AGENT`, so provider calls reach it.
        agent = Robolectric.setupContentProvider(HybridAgentStandIn.class, AGENT.getAuthority());
        agentSays(CrossProfileState.ENABLED);
        assertTrue(ProfileManager.isCrossProfileEnabled(context));
        assertEquals(CrossProfileState.ENABLED,
                ProfileManager.callProvider(context, 10, AGENT, GET_STATE, null, null).getSerializable(GET_STATE + ".result"));

        // After DISABLED is broadcast, calls to profile 10 return null again.
        agentSays(CrossProfileState.DISABLED);
        assertFalse(ProfileManager.isCrossProfileEnabled(context));
        assertNull(ProfileManager.callProvider(context, 10, AGENT, GET_STATE, null, null));
    }

    @Test
    public void onlyDisabledRecheckIsAskedAgainAfterASecond() throws Exception {
        agent = Robolectric.setupContentProvider(HybridAgentStandIn.class, AGENT.getAuthority());
        // The first read caches DISABLED_RECHECK. A change made without a broadcast is not seen
        // until more than a second has passed.
        agent.setCrossProfileState(CrossProfileState.DISABLED_RECHECK);
        assertFalse(ProfileManager.isCrossProfileEnabled(context));
        agent.setCrossProfileState(CrossProfileState.ENABLED);
        assertFalse(ProfileManager.isCrossProfileEnabled(context));
        // ProfileManager reads the wall clock, which Robolectric leaves running for app classes.
        Thread.sleep(1100);
        assertTrue(ProfileManager.isCrossProfileEnabled(context));

        // A broadcast DISABLED is not asked again, even after a second, so the unannounced ENABLED
        // is never seen.
        agentSays(CrossProfileState.DISABLED);
        agent.setCrossProfileState(CrossProfileState.ENABLED);
        Thread.sleep(1100);
        assertFalse(ProfileManager.isCrossProfileEnabled(context));
    }

    @Test
    public void observersHearChangesUntilRemoved() {
        agent = Robolectric.setupContentProvider(HybridAgentStandIn.class, AGENT.getAuthority());
        Object identity = new Object();
        List<Object> heard = new ArrayList<>();
        // The observer records the state value and the identity object that was given with it.
        ProfileManager.addObserver("test", (state, id) -> heard.addAll(Arrays.asList(state, id)), identity);

        agentSays(CrossProfileState.ENABLED);
        agentSays(CrossProfileState.DISABLED_RECHECK);
        ProfileManager.removeObserver("test");
        agentSays(CrossProfileState.ENABLED);

        // ENABLED arrives as 1 and DISABLED_RECHECK as 2, each with the identity. The change after
        // removal is not heard.
        assertEquals(Arrays.asList(1, identity, 2, identity), heard);
    }

    @Test
    public void aManagedCurrentProfileUsesTheOldestWhileEnabled() {
        // Giving user 0 serial 20 leaves profile 10 with the lower serial, so profile 10 is the
        // one chosen once cross-profile is enabled.
        users.setSerialNumberForUser(UserHandle.of(0), 20);
        agent = Robolectric.setupContentProvider(HybridAgentStandIn.class, AGENT.getAuthority());
        Profile current = ProfileManager.getCurrentProfile(context);

        // While cross-profile is disabled, the current profile stays active.
        assertEquals(current, ProfileSelector.getActiveProfile(context));
        agentSays(CrossProfileState.ENABLED);
        assertEquals(Profile.ofSerialNumber(10), ProfileSelector.getActiveProfile(context));
    }
}
