/* Stand-in for Minecraft's InteractionResult: the outcome of using a block. */
package net.minecraft.world;

public interface InteractionResult {
    InteractionResult SUCCESS = new Named("SUCCESS");
    InteractionResult CONSUME = new Named("CONSUME");
    InteractionResult PASS = new Named("PASS");
    InteractionResult FAIL = new Named("FAIL");

    record Named(String name) implements InteractionResult {
        @Override
        public String toString() { return name; }
    }
}
