package net.fabricmc.api;

/** Stand-in for Fabric Loader's server entrypoint type, named under "server" in fabric.mod.json. */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
