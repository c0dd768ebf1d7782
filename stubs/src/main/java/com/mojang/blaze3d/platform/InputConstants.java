// Stand-in for blaze3d's InputConstants: key codes (GLFW's).
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;

    private InputConstants() {
    }
}
