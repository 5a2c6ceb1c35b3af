/* Stand-in for Fabric's ClientModInitializer: the "client" entrypoint a mod declares in fabric.mod.json. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
