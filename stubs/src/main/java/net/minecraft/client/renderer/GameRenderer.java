// Stand-in for Minecraft's GameRenderer, with the level renderer's part: the camera, at the
// player's eyes, and one frame of the client level's display entities: each is extracted and
// submitted through its renderer, then the submitted custom geometry is run. The frame is
// recorded, not drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera camera = new Camera();
    private final DisplayRenderer.BlockDisplayRenderer blockDisplays = new DisplayRenderer.BlockDisplayRenderer();
    private final DisplayRenderer.ItemDisplayRenderer itemDisplays = new DisplayRenderer.ItemDisplayRenderer();
    private final RenderTypeFeatureRenderer features = new RenderTypeFeatureRenderer();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() {
        return camera;
    }

    /** One frame of the open world; what it submitted, the custom geometry with the vertices it drew. */
    public SubmitNodeStorage renderLevel() {
        camera.setPosition(new Vec3(minecraft.player.getX(), minecraft.player.getEyeY(), minecraft.player.getZ()));
        SubmitNodeStorage storage = new SubmitNodeStorage();
        // Only block and item displays are extracted, with no culling by frustum or distance; the
        // game's level renderer handles every visible entity.
        for (Entity e : minecraft.level.entitiesForRendering()) {
            if (e instanceof Display.BlockDisplay d) submit(blockDisplays, d, storage);
            else if (e instanceof Display.ItemDisplay d) submit(itemDisplays, d, storage);
        }
        features.render(storage);
        return storage;
    }

    private <T extends Display, S extends DisplayEntityRenderState> void submit(DisplayRenderer<T, S> renderer, T display, SubmitNodeStorage storage) {
        S state = renderer.createRenderState();
        renderer.extractRenderState(display, state, 1f);
        renderer.submit(state, new PoseStack(), storage, camera.position());
    }
}
