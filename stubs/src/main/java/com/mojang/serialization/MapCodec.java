/* Stand-in for DataFixerUpper's MapCodec: only named as the type a block's codec() returns; nothing encodes with it here. */
package com.mojang.serialization;

public abstract class MapCodec<A> {}
