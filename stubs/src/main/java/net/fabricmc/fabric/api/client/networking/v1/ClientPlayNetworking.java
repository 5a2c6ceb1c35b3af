/*
 * Stand-in for Fabric's ClientPlayNetworking: global receivers for server-to-client payloads
 * (registering one tells standin.Net the client takes that type), and sending to the server.
 * canSend is true while connected once the server registered a receiver for the type; send hands
 * the payload to standin.Net, which encodes, decodes and delivers it to that receiver.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import standin.Net;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        if (RECEIVERS.putIfAbsent(type, handler) != null) return false;
        Net.clientReceives(type);
        return true;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Net.connected() != null && ServerPlayNetworking.hasReceiver(type);
    }

    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = Net.connected();
        if (player == null) throw new IllegalStateException("Pas connecte a un serveur");
        Net.fromClient(player, payload);
    }

    /** Runs the receiver of a decoded server-to-client payload; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static boolean receive(Minecraft client, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, () -> client);
        return true;
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
