/*
 * Tests that a title sent through the enabled plug-in's getTitleMain reaches the player with each
 * argument unchanged. The player is a lambda that records what its sendTitle receives.
 */
package me.taltavik.sircore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import server.StandInServer;

class SirCoreTest {

    @Test
    void titleSentThroughGetterReachesPlayerUnchanged() throws Exception {
        // enable reads the main: entry from plugin.yml and calls onEnable; without that call,
        // getTitleMain would return null.
        SirCore plugin = (SirCore) StandInServer.enable();
        List<Object> received = new ArrayList<>();
        plugin.getTitleMain().send(
                (title, subtitle, fadeIn, stay, fadeOut) ->
                        received.addAll(List.of(title, subtitle, fadeIn, stay, fadeOut)),
                "Welcome", "to the server", 10, 70, 20);
        assertEquals(List.of("Welcome", "to the server", 10, 70, 20), received);
    }

}
