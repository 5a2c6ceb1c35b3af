/*
 * Uploads a setup JSON document from a client to the server, addressed to the desk at a packed
 * block position.
 */
package com.draronor.techno.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Uploaded setup JSON -> server. */
public record ImportJsonC2S(long targetPos, String json) implements CustomPacketPayload {
    public static final Type<ImportJsonC2S> TYPE = new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "import_json"));
    /**
     * The 200,000-character cap matches DeskDataS2C's document field. A string that long can
     * exceed the default payload size, so Networking registers this type as large with a
     * 262,144-byte limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImportJsonC2S> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeLong(p.targetPos()); buf.writeUtf(p.json(), 200_000); },
            buf -> new ImportJsonC2S(buf.readLong(), buf.readUtf(200_000)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
