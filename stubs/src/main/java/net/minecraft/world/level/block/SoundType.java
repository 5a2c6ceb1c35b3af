/* Stand-in for Minecraft's SoundType: the sound set a block plays; only named here. */
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType METAL = new SoundType("metal");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
