/*
 * Hooks the start of the server method that receives a client's sign text and hands the player,
 * the sign position and the lines to SignCheckManager.handleResponse. The callback is never
 * cancelled, so normal handling still follows.
 */
package com.evrivan.mixin;

import com.evrivan.EvriVan;
import com.evrivan.check.SignCheckManager;

import net.minecraft.class_2877;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class SignUpdateMixin {

    @Shadow
    public class_3222 field_14140;

    @Inject(method = "method_12071", at = @At("HEAD"))
    private void evrivan$onSignUpdate(class_2877 packet, CallbackInfo ci) {
        try {
            SignCheckManager.handleResponse(
                    field_14140,
                    packet.method_12510(),
                    packet.method_12508()
            );
        } catch (Exception e) {
            // Errors are logged and swallowed so the normal sign update still runs.
            EvriVan.LOGGER.error("Error in sign check handler", e);
        }
    }
}
