// Stand-in for Minecraft's DisplayRenderer: draws display entities. extractRenderState copies what
// the frame needs from the entity; submit places the pose at the entity (relative to the camera)
// and applies its transformation, then submitInner submits the block or the item whole.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Transformation;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.BlockDisplayEntityRenderState;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemDisplayEntityRenderState;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public abstract class DisplayRenderer<T extends Display, S extends DisplayEntityRenderState> {
    public abstract S createRenderState();

    /** Position, synced values and light: the light override, else the level's light at the entity. */
    public void extractRenderState(T display, S state, float partialTick) {
        // partialTick is ignored, so the position and values come from this tick alone; the game
        // interpolates them between ticks.
        state.x = display.getX();
        state.y = display.getY();
        state.z = display.getZ();
        state.renderState = display.renderState();
        int override = state.renderState.brightnessOverride();
        state.lightCoords = override != -1 ? override : new Brightness(display.level().getBrightness(LightLayer.BLOCK, display.blockPosition()),
                display.level().getBrightness(LightLayer.SKY, display.blockPosition())).pack();
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, Vec3 camera) {
        pose.pushPose();
        pose.translate((float) (state.x - camera.x), (float) (state.y - camera.y), (float) (state.z - camera.z));
        Transformation t = state.renderState.transformation();
        // Billboard modes are not applied; the game turns a billboarded display toward the camera
        // before this transformation.
        pose.last().pose().translate(t.translation()).rotate(t.leftRotation()).scale(t.scale()).rotate(t.rightRotation());
        // displays are scaled by their transformation alone
        submitInner(state, pose, collector, state.lightCoords, 1f);
        pose.popPose();
    }

    protected abstract void submitInner(S state, PoseStack pose, SubmitNodeCollector collector, int lightCoords, float scaleSquared);

    public static class BlockDisplayRenderer extends DisplayRenderer<Display.BlockDisplay, BlockDisplayEntityRenderState> {
        @Override
        public BlockDisplayEntityRenderState createRenderState() {
            return new BlockDisplayEntityRenderState();
        }

        @Override
        public void extractRenderState(Display.BlockDisplay display, BlockDisplayEntityRenderState state, float partialTick) {
            super.extractRenderState(display, state, partialTick);
            state.blockRenderState = display.blockRenderState();
        }

        @Override
        protected void submitInner(BlockDisplayEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, int lightCoords, float scaleSquared) {
            if (state.blockRenderState == null || state.blockRenderState.blockState().isAir()) return;
            collector.submitBlock(pose, state.blockRenderState.blockState(), lightCoords);
        }
    }

    public static class ItemDisplayRenderer extends DisplayRenderer<Display.ItemDisplay, ItemDisplayEntityRenderState> {
        @Override
        public ItemDisplayEntityRenderState createRenderState() {
            return new ItemDisplayEntityRenderState();
        }

        @Override
        public void extractRenderState(Display.ItemDisplay display, ItemDisplayEntityRenderState state, float partialTick) {
            super.extractRenderState(display, state, partialTick);
            state.itemRenderState = display.itemRenderState();
        }

        @Override
        protected void submitInner(ItemDisplayEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, int lightCoords, float scaleSquared) {
            if (state.itemRenderState == null || state.itemRenderState.itemStack().isEmpty()) return;
            collector.submitItem(pose, state.itemRenderState.itemStack(), lightCoords);
        }
    }
}
