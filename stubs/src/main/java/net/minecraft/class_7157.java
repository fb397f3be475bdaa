package net.minecraft;

/** Stand-in for Minecraft's CommandRegistryAccess (class_7157); the stand-in server has no registries to offer. */
public interface class_7157 {
}
