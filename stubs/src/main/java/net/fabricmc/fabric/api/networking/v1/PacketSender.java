// Stand-in for Fabric API's PacketSender: nothing is sent in the stand-in.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Empty here; Fabric API's PacketSender has methods that send packets.
 */
public interface PacketSender {
}
