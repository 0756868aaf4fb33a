/*
 * Wires a sign-based client check into a dedicated server. At startup it loads the configuration
 * and resets the check manager. It then hooks player join, disconnect and end-of-tick events, so
 * checks are scheduled, dropped and advanced; each later step of a check is driven from
 * SignCheckManager.tick.
 */
package com.evrivan;

import com.evrivan.check.SignCheckManager;
import com.evrivan.config.ModConfig;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvriVan implements DedicatedServerModInitializer {

    public static final String MOD_ID = "evrivan";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeServer() {
        ModConfig.load();
        SignCheckManager.init();

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (ModConfig.get().checkOnJoin) {
                SignCheckManager.scheduleCheck(handler.field_14140);
            }
        });

        // Cancelling also clears the player's flag, so a player who rejoins can be checked again.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            SignCheckManager.cancelCheck(handler.field_14140));

        ServerTickEvents.END_SERVER_TICK.register(server ->
            SignCheckManager.tick(server));

        LOGGER.info("[EvriVan] Loaded — sign-based detection active.");
    }
}
