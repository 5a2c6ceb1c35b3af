/* Stand-in for Minecraft's ItemLike: anything that stands for an item (a block gives its block item). */
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
