// Stand-in for Minecraft's RenderType: how submitted geometry is drawn, told apart by identity.
package net.minecraft.client.renderer.rendertype;

public final class RenderType {
    private final String name;

    RenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
