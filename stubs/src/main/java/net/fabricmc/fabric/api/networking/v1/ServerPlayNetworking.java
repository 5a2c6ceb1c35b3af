/*
 * Stand-in for Fabric's ServerPlayNetworking: global receivers for client-to-server payloads, and
 * sending to a player. canSend is true once the client side declared a receiver for the type;
 * send encodes the payload with its registered codec and hands the bytes to standin.Net.
 * hasReceiver tells the client side whether the server takes a type.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.Net;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) { return RECEIVERS.containsKey(type); }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return Net.clientAccepts(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Net.toClient(player, payload, PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    /** Runs the receiver of a decoded client-to-server payload; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        MinecraftServer server = player.getServer();
        handler.receive(payload, new Context() {
            @Override public MinecraftServer server() { return server; }
            @Override public ServerPlayer player() { return player; }
        });
        return true;
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
