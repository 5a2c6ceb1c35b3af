/*
 * Mod entry point that wires the mod into the game in a fixed order. Content registries come
 * first, then network payloads and their receivers. Then the server lifecycle is routed to
 * TechnoServer: it starts once the server has started, stops while the server is stopping, and
 * ticks at the end of every server tick. Each joining player is sent the current state, and the
 * command is registered.
 */
package com.draronor.techno;

import com.draronor.techno.command.TechnoCommand;
import com.draronor.techno.net.Networking;
import com.draronor.techno.server.TechnoServer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registers content, networking, server lifecycle hooks and commands. */
public final class TechnoMod implements ModInitializer {
    public static final String MOD_ID = "draronor_techno";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        ModRegistry.init();
        // Payload types are registered before the server receivers that handle them.
        Networking.registerPayloads();
        Networking.registerServerReceivers();

        ServerLifecycleEvents.SERVER_STARTED.register(TechnoServer::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(TechnoServer::stop);
        ServerTickEvents.END_SERVER_TICK.register(TechnoServer::tick);

        // On join, send the current lighting mode and live state to the player.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, srv) -> {
            // Both messages go only to the joining player.
            TechnoServer.sendLightingMode(handler.player);
            TechnoServer.sendLiveState(handler.player);
        });

        CommandRegistrationCallback.EVENT.register(TechnoCommand::register);
        LOGGER.info("Draronor Techno loaded (client+server)");
    }
}
