/*
 * Stand-in for Fabric's PayloadTypeRegistry: the codec and size cap of each payload type, one
 * registry per direction. register uses the default cap (1 MiB to clients, 32 KiB to the server),
 * registerLarge its own; encode refuses a payload past its cap, as sending would.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>(1 << 20);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>(32767);

    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, int cap) {}

    private final int defaultCap;
    private final Map<CustomPacketPayload.Type<?>, Entry> entries = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(int defaultCap) {
        this.defaultCap = defaultCap;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        registerLarge(type, codec, defaultCap);
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec, int maxSize) {
        if (entries.putIfAbsent(type, new Entry((StreamCodec<? super RegistryFriendlyByteBuf, ?>) codec, maxSize)) != null) {
            throw new IllegalArgumentException("Type de paquet deja enregistre: " + type.id());
        }
    }

    /** The payload's bytes through its registered codec; throws when the type is unknown or past its cap. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        Entry entry = entry(payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buf, payload);
        byte[] bytes = buf.toByteArray();
        if (bytes.length > entry.cap()) {
            throw new IllegalArgumentException("Paquet " + payload.type().id() + " trop gros: " + bytes.length + " > " + entry.cap() + " octets");
        }
        return bytes;
    }

    /** Reads a payload of this type back; every byte must be read. */
    public CustomPacketPayload decode(CustomPacketPayload.Type<?> type, byte[] bytes) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(bytes);
        CustomPacketPayload payload = (CustomPacketPayload) entry(type).codec().decode(buf);
        if (buf.readableBytes() != 0) throw new IllegalArgumentException("Paquet " + type.id() + ": " + buf.readableBytes() + " octet(s) non lus");
        return payload;
    }

    private Entry entry(CustomPacketPayload.Type<?> type) {
        Entry entry = entries.get(type);
        if (entry == null) throw new IllegalArgumentException("Type de paquet inconnu: " + type.id());
        return entry;
    }
}
