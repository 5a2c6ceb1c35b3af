/* Stand-in for Minecraft's MapColor: the colour a block shows on maps; only named here. */
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor("none");
    public static final MapColor SNOW = new MapColor("snow");
    public static final MapColor COLOR_BLACK = new MapColor("black");
    public static final MapColor COLOR_MAGENTA = new MapColor("magenta");
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor("light_gray");
    public static final MapColor COLOR_GRAY = new MapColor("gray");
    public static final MapColor COLOR_YELLOW = new MapColor("yellow");
    public static final MapColor COLOR_PURPLE = new MapColor("purple");
    public static final MapColor COLOR_ORANGE = new MapColor("orange");
    public static final MapColor COLOR_GREEN = new MapColor("green");

    /**
     * Holds only a name; Minecraft's MapColor holds a numeric id and a colour value.
     */
    private final String name;

    private MapColor(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
