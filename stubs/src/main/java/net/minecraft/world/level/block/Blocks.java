/*
 * Stand-in for Minecraft's Blocks: air and stone, the two vanilla blocks of the flat stand-in
 * world, registered as minecraft:air and minecraft:stone (stone also gets its block item, so a
 * player can place it).
 */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", BlockBehaviour.Properties.of().noCollision().replaceable());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of().strength(1.5f, 6.0f));

    static {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "stone"));
        Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(STONE, new Item.Properties().setId(key)));
    }

    private static Block register(String path, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", path));
        return Registry.register(BuiltInRegistries.BLOCK, key, new Block(properties.setId(key)));
    }
}
