// Stand-in for Forge's Result: a listener's verdict on an event; DENY refuses it.
package net.minecraftforge.common.util;

/**
 * Has no ALLOW value, which Forge's Result also offers.
 */
public enum Result {
    DENY,
    DEFAULT;

    public boolean isDenied() {
        return this == DENY;
    }
}
