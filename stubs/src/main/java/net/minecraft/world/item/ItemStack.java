/* Stand-in for Minecraft's ItemStack: a count of one item (empty at count 0 or without an item). */
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class ItemStack {
    public static final int MAX_STACK = 64;
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = this.item == null ? 0 : count;
    }

    /**
     * Gives null for an empty stack in this stub; Minecraft gives the air item.
     */
    public Item getItem() { return item; }

    public int getCount() { return count; }

    public boolean isEmpty() { return item == null || count <= 0; }

    public void grow(int n) { if (this != EMPTY) count += n; }

    public void shrink(int n) { grow(-n); }

    @Override
    public String toString() { return isEmpty() ? "vide" : count + " " + item; }
}
