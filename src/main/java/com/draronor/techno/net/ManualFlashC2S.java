package com.draronor.techno.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client "manual flash" request -> server. */
public record ManualFlashC2S() implements CustomPacketPayload {
    public static final Type<ManualFlashC2S> TYPE = new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "manual_flash"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ManualFlashC2S> CODEC = StreamCodec.unit(new ManualFlashC2S());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
