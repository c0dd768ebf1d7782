package io.github.evmefen.blocklook.mixin;

import io.github.evmefen.blocklook.Journal;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Block changes in a chunk go through setBlockState; those in the client level are logged
// with the state before and after the change.
@Mixin(class_2818.class)
public abstract class LevelChunkMixin {
    /**
     * Runs at HEAD so that method_8320(pos) still returns the state before the change. At RETURN
     * it would already read the new state.
     */
    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void profet_blocklook$changed(class_2338 pos, class_2680 state, int flags, CallbackInfoReturnable<class_2680> cir) {
        class_2818 self = (class_2818) (Object) this;
        // Only chunks whose level is a class_638 are logged. Changes in other levels pass through
        // untouched.
        if (self.method_12200() instanceof class_638 level) {
            Journal.changed(level, pos, self.method_8320(pos), state);
        }
    }
}
