/* Stand-in for Minecraft's StreamCodec: an encoder and a decoder for one value type. unit writes nothing and reads back its value. */
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamEncoder<B, V>, StreamDecoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public void encode(B buffer, V value) { encoder.encode(buffer, value); }

            @Override
            public V decode(B buffer) { return decoder.decode(buffer); }
        };
    }

    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((buffer, v) -> {
            if (!value.equals(v)) throw new IllegalStateException("Valeur inattendue pour un codec unite: " + v);
        }, buffer -> value);
    }
}
