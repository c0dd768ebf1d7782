// Stand-in for Minecraft's BlockBehaviour: the block settings a block is built from.
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        float destroyTime;
        boolean requiresTool;
        boolean air;
        boolean noOcclusion;
        int light;
        ResourceKey<Block> id;

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float time) {
            // Hardness only; the game's one-argument strength also sets blast resistance.
            destroyTime = time;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            requiresTool = true;
            return this;
        }

        public Properties air() {
            air = true;
            return this;
        }

        public Properties noOcclusion() {
            noOcclusion = true;
            return this;
        }

        public Properties lightLevel(int level) {
            // One level for every state, where the game takes a function of the state.
            light = level;
            return this;
        }

        public Properties setId(ResourceKey<Block> key) {
            id = key;
            return this;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public boolean requiresTool() {
            return requiresTool;
        }

        public boolean isAir() {
            return air;
        }

        public boolean occludes() {
            return !air && !noOcclusion;
        }

        public int light() {
            return light;
        }
    }
}
