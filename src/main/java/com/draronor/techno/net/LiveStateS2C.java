/*
 * Sends a live-mode snapshot to viewers: the active slot, pad page, selected light ids, the slot
 * list and a HUD flag. The encoder trims every slot string to its field cap before writing, so
 * oversized slot text is shortened instead of failing the packet. The decoder clamps both counts
 * and normalizes each slot it rebuilds.
 */
package com.draronor.techno.net;

import com.draronor.techno.show.LiveSlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server -> viewers: active live slot + pad page + selected light ids + slots + HUD flag. */
public record LiveStateS2C(int activeSlot, int padPage, int[] lightIds, List<LiveSlot> slots, boolean hud) implements CustomPacketPayload {
    public static final Type<LiveStateS2C> TYPE = new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "live_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LiveStateS2C> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeInt(p.activeSlot()); buf.writeInt(p.padPage());
                // Null arrays and lists go out as zero-length, so the decoder always finds a
                // count.
                int[] ids = p.lightIds() == null ? new int[0] : p.lightIds();
                buf.writeInt(ids.length); for (int id : ids) buf.writeInt(id);
                List<LiveSlot> ss = p.slots() == null ? List.of() : p.slots();
                buf.writeInt(ss.size());
                for (LiveSlot s : ss) {
                    // Each string is trimmed to the same limit its writeUtf call enforces, so long
                    // slot names, effects or palettes cannot make writing throw.
                    buf.writeUtf(fit(s.name, 32), 32); buf.writeUtf(fit(s.effect, 48), 48);
                    buf.writeUtf(fit(s.palette, 24), 24); buf.writeInt(s.rgb);
                    // Targets are cut at a comma boundary rather than mid-entry, through
                    // fitTarget.
                    buf.writeUtf(fit(s.trigger, 16), 16); buf.writeUtf(fitTarget(s.target, 4096), 4096);
                }
                buf.writeBoolean(p.hud()); },
            buf -> {
                int active = buf.readInt(); int page = buf.readInt();
                // The id count is clamped to 0..999, so a negative count reads as zero and a
                // corrupt count cannot allocate a huge array.
                int n = Math.max(0, Math.min(999, buf.readInt())); int[] ids = new int[n];
                for (int i = 0; i < n; i++) ids[i] = buf.readInt();
                // At most 8 slots are rebuilt, so senders should keep the slot list at 8 or fewer
                // for the stream to stay aligned.
                int sn = Math.max(0, Math.min(8, buf.readInt()));
                List<LiveSlot> ss = new ArrayList<>(sn);
                for (int i = 0; i < sn; i++) {
                    LiveSlot s = new LiveSlot();
                    s.name = buf.readUtf(32); s.effect = buf.readUtf(48);
                    s.palette = buf.readUtf(24); s.rgb = buf.readInt(); s.trigger = buf.readUtf(16);
                    // normalize() is called only after every field is filled, so it sees the
                    // complete slot before it is added.
                    s.target = buf.readUtf(4096); s.normalize(); ss.add(s);
                }
                boolean hud = buf.readBoolean();
                return new LiveStateS2C(active, page, ids, ss, hud);
            });

    /**
     * Hard cut at max characters; for example, fit("Strobe", 3) returns "Str", and null becomes
     * empty.
     */
    private static String fit(String v, int max) { if (v == null) return ""; return v.length() <= max ? v : v.substring(0, max); }

    /** Truncates a target list at the last comma that fits; falls back to "all". */
    private static String fitTarget(String v, int max) {
        // A null target is treated as "all".
        String raw = v == null ? "all" : v;
        if (raw.length() <= max) return raw;
        int comma = raw.lastIndexOf(',', max - 1);
        // Example with max 10: in "set:1,2,3,45" the last comma at or before index 9 is at 9,
        // giving "set:1,2,3". If no comma lies past index 4, as with one long entry, the result
        // falls back to "all".
        if (comma > "set:".length()) return raw.substring(0, comma);
        return "all";
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
