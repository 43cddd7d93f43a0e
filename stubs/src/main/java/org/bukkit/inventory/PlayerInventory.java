// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    /**
     * fills stacks of the same type up to 64 first, then empty slots; returns what did not fit,
     * keyed by argument index
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int s = 0; s < slots.length && amount > 0; s++) {
                    if (pass == 1 && slots[s] == null) {
                        slots[s] = new ItemStack(items[i].getType(), 0);
                    }
                    if (slots[s] != null && slots[s].getType() == items[i].getType()) {
                        int added = Math.min(amount, 64 - slots[s].getAmount());
                        slots[s].setAmount(slots[s].getAmount() + added);
                        amount -= added;
                    }
                }
            }
            if (amount > 0) {
                leftovers.put(i, new ItemStack(items[i].getType(), amount));
            }
        }
        return leftovers;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void clear() {
        Arrays.fill(slots, null);
    }
}
