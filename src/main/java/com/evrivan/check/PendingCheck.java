package com.evrivan.check;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * Records a pending sign check for a player.
 *
 * Flow:
 *   WAITING → fires after random delay, places sign
 *   PLACED  → sign exists in world, fires after a short delay to open editor
 *   EDITOR_OPEN → waiting for client SignUpdate response
 */
public record PendingCheck(
        class_2338 pos,
        class_3218 level,
        String expectedText,
        long createdAtTick,
        Phase phase,
        long nextActionTick
) {
    /**
     * Phases only move forward; a check leaves PENDING from whatever phase it is in rather than
     * going back.
     */
    public enum Phase { WAITING, PLACED, EDITOR_OPEN }

    /**
     * expectedText and createdAtTick carry over unchanged; only position, world, phase and deadline
     * are replaced.
     */
    public PendingCheck withPhase(Phase newPhase, class_3218 newLevel, class_2338 newPos, long nextTick) {
        return new PendingCheck(newPos, newLevel, expectedText, createdAtTick, newPhase, nextTick);
    }
}
