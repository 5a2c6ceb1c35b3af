/* Stand-in for Fabric's FabricCreativeModeTabOutput: where a tab's output event adds entries. */
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.level.ItemLike;

public interface FabricCreativeModeTabOutput {
    void accept(ItemLike item);
}
