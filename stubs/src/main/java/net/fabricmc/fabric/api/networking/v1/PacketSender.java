package net.fabricmc.fabric.api.networking.v1;

/** Stand-in for Fabric API's PacketSender; the stand-in server has no network, so it sends nothing. */
public interface PacketSender {
}
