/* Stand-in for Minecraft's Inventory: 36 slots; add merges into stacks of the same item (64 at most) before using empty slots. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SIZE = 36;
    private final List<ItemStack> items = new ArrayList<>();

    public Inventory() {
        for (int i = 0; i < SIZE; i++) items.add(ItemStack.EMPTY);
    }

    /** Adds as much of the stack as fits; true when all of it fit. */
    public boolean add(ItemStack stack) {
        int left = stack.getCount();
        for (int i = 0; i < SIZE && left > 0; i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && slot.getItem() == stack.getItem()) {
                int moved = Math.min(left, ItemStack.MAX_STACK - slot.getCount());
                slot.grow(moved);
                left -= moved;
            }
        }
        for (int i = 0; i < SIZE && left > 0; i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(left, ItemStack.MAX_STACK);
                items.set(i, new ItemStack(stack.getItem(), moved));
                left -= moved;
            }
        }
        stack.shrink(stack.getCount() - left);
        return left == 0;
    }

    public List<ItemStack> getItems() { return items; }

    /** Takes one of the item from the first stack holding it; false when there is none. */
    public boolean removeOne(Item item) {
        for (int i = 0; i < SIZE; i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && slot.getItem() == item) {
                slot.shrink(1);
                if (slot.isEmpty()) items.set(i, ItemStack.EMPTY);
                return true;
            }
        }
        return false;
    }
}
