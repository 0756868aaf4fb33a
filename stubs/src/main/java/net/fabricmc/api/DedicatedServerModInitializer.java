// Stand-in for Fabric Loader's server entrypoint: see README.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {

    void onInitializeServer();
}
