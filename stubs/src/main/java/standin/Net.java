/*
 * The stand-in game's wire between server and client. The server sends through toClient: until
 * the client side exists, the encoded bytes are dropped here (counted per payload id), and this is
 * the one place to decode and deliver them instead. fromClient is the client-to-server entry: the
 * payload goes through its serverbound codec and cap, is decoded again and reaches its server
 * receiver. blockUpdated gets every block update a server level sends (state and block-entity
 * update packet); they are dropped too until a client level mirrors them.
 */
package standin;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class Net {
    private static final Set<CustomPacketPayload.Type<?>> CLIENT_RECEIVERS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> DROPPED = new ConcurrentHashMap<>();

    private Net() {}

    /** The client side declares that it receives this payload type (canSend turns true). */
    public static void clientReceives(CustomPacketPayload.Type<?> type) { CLIENT_RECEIVERS.add(type); }

    public static boolean clientAccepts(CustomPacketPayload.Type<?> type) { return CLIENT_RECEIVERS.contains(type); }

    /** Server to client: the S2C drop point. */
    public static void toClient(ServerPlayer player, CustomPacketPayload payload, byte[] bytes) {
        DROPPED.merge(payload.type().id().toString(), 1, Integer::sum);
    }

    /** Client to server: encode, check the cap, decode, then the server receiver runs. */
    public static boolean fromClient(ServerPlayer player, CustomPacketPayload payload) {
        PayloadTypeRegistry<?> registry = PayloadTypeRegistry.serverboundPlay();
        CustomPacketPayload decoded = registry.decode(payload.type(), registry.encode(payload));
        return ServerPlayNetworking.receive(player, decoded);
    }

    /** A server level changed a block or asked to resend it: the update packet is built, then dropped. */
    public static void blockUpdated(ServerLevel level, BlockPos pos, BlockState state) {
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity != null) entity.getUpdatePacket();
    }

    /** Server-to-client payloads dropped so far, by payload id. */
    public static Map<String, Integer> dropped() { return new TreeMap<>(DROPPED); }
}
