package com.dallania.sdkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallania.Host;
import com.renvitix.sdk.agent.GooglePlayPayAgent;
import com.renvitix.sdk.agent.GooglePlaySpecialAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The bridge as Unity calls it: BasePlayerActivity and the agents that AgentFinder found.
 */
@RunWith(RobolectricTestRunner.class)
public class BasePlayerActivityTest {
    private BasePlayerActivity game;

    @Before
    public void setUp() {
        Host.reset();
        game = Robolectric.buildActivity(BasePlayerActivity.class).setup().get();
        Host.waitUntil(() -> Host.unityReceived("AgentHub recvAndroidAgentCreated "));
    }

    @Test
    public void onCreateFindsTheAgentsAndTellsUnity() {
        assertTrue(game.getAgent(GooglePlayPayAgent.class.getName()) instanceof GooglePlayPayAgent);
        assertTrue(game.getAgent(GooglePlaySpecialAgent.class.getName()) instanceof GooglePlaySpecialAgent);
        assertEquals(1, game.accountAgents.size());
        assertTrue(game.accountAgents.get(0).getClass().isAnonymousClass());
        assertEquals(1, game.adAgents.size());
        assertTrue(game.adAgents.get(0).getClass().isAnonymousClass());
        assertEquals(4, game.agents.size());
    }
}
