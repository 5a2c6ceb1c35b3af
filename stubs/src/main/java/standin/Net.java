/*
 * The stand-in game's wire between server and client. The server sends through toClient (a
 * payload's encoded bytes) and blockUpdated (every block update a server level sends: the state
 * and the block entity's update packet). While a client is connected these packets wait here, in
 * order, until the stand-in game polls them to deliver them; with no client they are dropped.
 * fromClient is the client-to-server entry: the payload goes through its
 * serverbound codec and cap, is decoded again and reaches its server receiver at once.
 */
package standin;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class Net {
    /** A server-to-client packet in flight. */
    public sealed interface Packet {}

    /** A custom payload, as bytes. */
    public record Payload(CustomPacketPayload.Type<?> type, byte[] bytes) implements Packet {}

    /** A block update: the new state and, when the block entity has one, its update packet. */
    public record BlockUpdate(ResourceKey<Level> dimension, BlockPos pos, BlockState state,
                              ClientboundBlockEntityDataPacket data) implements Packet {}

    private static final Set<CustomPacketPayload.Type<?>> CLIENT_RECEIVERS = ConcurrentHashMap.newKeySet();
    private static final Queue<Packet> IN_FLIGHT = new ConcurrentLinkedQueue<>();
    private static volatile ServerPlayer connected;

    private Net() {}

    /** The client side declares that it receives this payload type (canSend turns true). */
    public static void clientReceives(CustomPacketPayload.Type<?> type) { CLIENT_RECEIVERS.add(type); }

    public static boolean clientAccepts(CustomPacketPayload.Type<?> type) { return CLIENT_RECEIVERS.contains(type); }

    /** The client of this server player connects (null: it disconnects); packets in flight are lost. */
    public static void connect(ServerPlayer player) {
        connected = player;
        IN_FLIGHT.clear();
    }

    /** The server player whose client is connected, or null. */
    public static ServerPlayer connected() { return connected; }

    /** Server to client: queued for the connected client, dropped otherwise. */
    public static void toClient(ServerPlayer player, CustomPacketPayload payload, byte[] bytes) {
        if (player != null && player == connected) IN_FLIGHT.add(new Payload(payload.type(), bytes));
    }

    /** Client to server: encode, check the cap, decode, then the server receiver runs. */
    public static boolean fromClient(ServerPlayer player, CustomPacketPayload payload) {
        PayloadTypeRegistry<?> registry = PayloadTypeRegistry.serverboundPlay();
        CustomPacketPayload decoded = registry.decode(payload.type(), registry.encode(payload));
        return ServerPlayNetworking.receive(player, decoded);
    }

    /** A server level changed a block or asked to resend it: the update is queued for the client. */
    public static void blockUpdated(ServerLevel level, BlockPos pos, BlockState state) {
        BlockEntity entity = level.getBlockEntity(pos);
        var packet = entity == null ? null : entity.getUpdatePacket();
        if (connected == null) return;
        IN_FLIGHT.add(new BlockUpdate(level.dimension(), pos, state,
                packet instanceof ClientboundBlockEntityDataPacket data ? data : null));
    }

    /** The next packet for the client, or null. */
    public static Packet poll() { return IN_FLIGHT.poll(); }
}
