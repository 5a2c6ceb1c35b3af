/* Stand-in for Fabric's PacketSender: the join event's sender; nothing is sent through it here. */
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {}
