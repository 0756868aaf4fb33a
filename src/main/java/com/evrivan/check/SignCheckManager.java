/*
 * Checks each player by placing a sign near them with a token on one line, having the client open
 * and close its editor, and comparing the line the client sends back with a random expected
 * string. Inside tick, a check moves from WAITING to PLACED to EDITOR_OPEN, each step waiting for
 * its own deadline. handleResponse, called from the network thread, ends a check early when the
 * reply arrives, so PENDING is shared by both threads. World edits and punishments are queued onto
 * the server's task queue. A player whose reply differs is put in FLAGGED and gets no further
 * checks until they disconnect or init runs.
 */
package com.evrivan.check;

import com.evrivan.EvriVan;
import com.evrivan.config.ModConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class SignCheckManager {

    // Line index used for detection tokens (0-indexed)
    private static final int DETECTION_LINE = 3;
    // Ticks to wait between placing sign and opening editor (allows client to receive block update)
    private static final int SYNC_DELAY_TICKS = 5;

    /**
     * Keyed by player UUID, with at most one check per player; tick writes it while handleResponse
     * reads and removes from another thread, hence a concurrent map.
     */
    private static final Map<UUID, PendingCheck> PENDING = new ConcurrentHashMap<>();
    /**
     * Players already detected; scheduleCheck skips them, and only cancelCheck or init removes an
     * entry.
     */
    private static final Set<UUID> FLAGGED = ConcurrentHashMap.newKeySet();
    /**
     * Counts calls of tick since the last periodic sweep; it is compared with the interval
     * converted to ticks.
     */
    private static long periodicCheckCounter = 0;

    // ── Lifecycle ─────────────────────────────────────────────────────────

    public static void init() {
        PENDING.clear();
        FLAGGED.clear();
        periodicCheckCounter = 0;
    }

    // ── Scheduling ────────────────────────────────────────────────────────

    public static void scheduleCheck(class_3222 player) {
        UUID uuid = player.method_5667();
        // A player has at most one check at a time and none once flagged, so repeated joins or
        // sweeps never stack checks.
        if (PENDING.containsKey(uuid) || FLAGGED.contains(uuid)) return;

        ModConfig config = ModConfig.get();
        int delayMin = config.joinCheckDelayMin * 20;
        int delayMax = config.joinCheckDelayMax * 20;
        // Example: a minimum of 10 s and a maximum of 30 s give 200 and 600 ticks, so the delay is
        // 200 + nextInt(400), i.e. 200 to 599 ticks. If the maximum is not above the minimum, the
        // bound is clamped to 1, nextInt does not throw, and the delay equals the minimum.
        int delay = delayMin + ThreadLocalRandom.current().nextInt(Math.max(1, delayMax - delayMin));
        // This is the same server tick counter that tick reads, so scheduledTick is compared on
        // one clock.
        long currentTick = player.method_51469().method_8503().method_3780();
        long scheduledTick = currentTick + delay;

        // Generate expected text but don't place sign yet
        String expectedText = generateFallback();

        // Use a placeholder pos and no world; actual ones set when we place the sign
        PendingCheck check = new PendingCheck(
                class_2338.field_10980, null, expectedText, currentTick,
                PendingCheck.Phase.WAITING, scheduledTick
        );
        PENDING.put(uuid, check);

        EvriVan.LOGGER.debug("Scheduled check for {} at tick {} (delay {}t)",
            player.method_5477().getString(), scheduledTick, delay);
    }

    /**
     * A WAITING check has placed nothing yet, so only the later phases need their sign removed.
     */
    public static void cancelCheck(class_3222 player) {
        PendingCheck check = PENDING.remove(player.method_5667());
        if (check != null && check.phase() != PendingCheck.Phase.WAITING) {
            cleanupSign(check.level(), check);
        }
        FLAGGED.remove(player.method_5667());
    }

    // ── Tick ──────────────────────────────────────────────────────────────

    public static void tick(MinecraftServer server) {
        long currentTick = server.method_3780();
        Iterator<Map.Entry<UUID, PendingCheck>> it = PENDING.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<UUID, PendingCheck> entry = it.next();
            UUID uuid = entry.getKey();
            PendingCheck check = entry.getValue();

            class_3222 player = server.method_3760().method_14602(uuid);
            // A disconnected player is treated like an absent one, and the check is dropped.
            if (player == null || player.method_14239()) {
                // Clean up sign if player left mid-check
                if (check.phase() != PendingCheck.Phase.WAITING && player != null) {
                    cleanupSign(check.level(), check);
                }
                // Removing through the iterator is supported on a ConcurrentHashMap view and keeps
                // the loop valid.
                it.remove();
                continue;
            }

            // The deadline is the random join delay, the sync delay or the response timeout,
            // depending on the phase.
            if (currentTick < check.nextActionTick()) continue;

            switch (check.phase()) {
                case WAITING -> {
                    // Place the sign block in the world
                    PendingCheck placed = placeCheckSign(player, check, currentTick);
                    if (placed != null) {
                        // setValue on the entry writes the new record back into PENDING without a
                        // second lookup.
                        entry.setValue(placed);
                    } else {
                        // If no spot is free or no sign entity appears, the check is dropped; a
                        // later periodic sweep, if enabled, may schedule a new one.
                        it.remove();
                    }
                }
                case PLACED -> {
                    // Sign block exists in world — send OpenSignEditor so client syncs data
                    class_3218 level = check.level();
                    class_2586 be = level.method_8321(check.pos());
                    if (be instanceof class_2625 sign) {
                        // Open editor — client receives the block entity data including text
                        player.method_7311(sign, true);
                        // Close editor immediately
                        player.method_7346();

                        // Record when editor was closed so we can time out if client doesn't respond
                        entry.setValue(check.withPhase(
                                PendingCheck.Phase.EDITOR_OPEN,
                                level, check.pos(),
                                currentTick + ModConfig.get().checkTimeoutSeconds * 20L
                        ));
                        EvriVan.LOGGER.debug("Opened and closed sign editor for {}",
                                player.method_5477().getString());
                    } else {
                        // Block entity didn't appear — abort
                        EvriVan.LOGGER.debug("Sign block entity missing for {}, aborting",
                                player.method_5477().getString());
                        // The block placed earlier is cleared before the check is dropped.
                        cleanupSign(level, check);
                        it.remove();
                    }
                }
                // Reaching this deadline means handleResponse never removed the entry, so no reply
                // came in time; the player is not flagged.
                case EDITOR_OPEN -> {
                    // Editor timed out — client didn't respond
                    EvriVan.LOGGER.debug("Check timed out for {}",
                            player.method_5477().getString());
                    // Defer cleanup to the server task queue
                    player.method_51469().method_8503().execute(() ->
                        cleanupSign(check.level(), check));
                    // The entry goes now, while the sign removal runs later from the task queue.
                    it.remove();
                }
            }
        }

        // Periodic re-check
        ModConfig config = ModConfig.get();
        // A zero or negative interval turns the sweep off even when periodicCheck is set.
        if (config.periodicCheck && config.periodicCheckIntervalSeconds > 0) {
            periodicCheckCounter++;
            int intervalTicks = config.periodicCheckIntervalSeconds * 20;
            // Example: a 300 s interval is 6000 ticks. On the 6000th call the counter resets, and
            // each online player without a pending check or flag is scheduled.
            if (periodicCheckCounter >= intervalTicks) {
                periodicCheckCounter = 0;
                for (class_3222 player : server.method_3760().method_14571()) {
                    // scheduleCheck repeats this test, so the filter here only saves a call.
                    if (!PENDING.containsKey(player.method_5667()) && !FLAGGED.contains(player.method_5667())) {
                        scheduleCheck(player);
                    }
                }
            }
        }
    }

    // ── Sign Response Handler ─────────────────────────────────────────────

    /**
     * Called from SignUpdateMixin when client sends UpdateSignC2SPacket.
     * Runs on the Netty thread — must defer block world access to main thread.
     */
    public static void handleResponse(class_3222 player, class_2338 pos, String[] lines) {
        UUID uuid = player.method_5667();
        PendingCheck check = PENDING.get(uuid);

        if (check == null) {
            // No pending check for this player — could be legitimate sign use, ignore
            return;
        }
        // A reply outside EDITOR_OPEN, or one for another position, leaves the check untouched, so
        // it still runs to its own deadline.
        if (check.phase() != PendingCheck.Phase.EDITOR_OPEN) {
            // Sign update arrived before editor was opened — ignore and wait
            return;
        }
        if (!check.pos().equals(pos)) {
            // Wrong sign position — ignore
            return;
        }

        // Remove before analysis to prevent double-processing
        PENDING.remove(uuid);

        // Missing or short line arrays count as an empty reply. Because the expected string always
        // contains its bracket characters, an empty reply never matches and is treated as a
        // detection.
        String received = (lines != null && lines.length > DETECTION_LINE)
                ? lines[DETECTION_LINE] : "";
        String expected = check.expectedText();
        // Any mismatch is a detection: the expected value ⟦1f⟧ passes only if exactly ⟦1f⟧ comes
        // back on that line.
        boolean detected = !received.equals(expected);

        // Defer to the main server thread
        player.method_51469().method_8503().execute(() -> {
            // The sign is removed whether the player passed or not.
            cleanupSign(check.level(), check);
            if (detected) {
                EvriVan.LOGGER.info("Player {} — expected='{}' received='{}'",
                        player.method_5477().getString(), expected, received);
                onDetection(player, expected, received);
            } else {
                EvriVan.LOGGER.debug("Player {} passed sign check", player.method_5477().getString());
            }
        });
    }

    // ── Detection Action ─────────────────────────────────────────────────

    private static void onDetection(class_3222 player, String expected, String received) {
        // The flag is set before any action, so later sweeps skip the player even when the action
        // is only an alert.
        FLAGGED.add(player.method_5667());
        ModConfig config = ModConfig.get();
        String playerName = player.method_5477().getString();

        EvriVan.LOGGER.warn("[EvriVan] DETECTED: {} | expected='{}' received='{}'",
                playerName, expected, received);

        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) return;

        // The action runs in a further queued task, after the one that called onDetection.
        server.execute(() -> {
            switch (config.action) {
                case KICK -> {
                    // %player% is replaced by the name; for example, Bye %player% for Steve
                    // becomes Bye Steve.
                    String msg = config.kickMessage.replace("%player%", playerName);
                    player.field_13987.method_52396(class_2561.method_43470(msg));
                    alertStaff(server, playerName, config);
                }
                case BAN -> {
                    String msg = config.banMessage.replace("%player%", playerName);
                    // The ban is issued as a command from the server's own command source, with
                    // the player name and the message as its arguments.
                    server.method_3734().method_44252(server.method_3739(),
                            "ban " + playerName + " " + msg);
                    alertStaff(server, playerName, config);
                }
                case ALERT -> alertStaff(server, playerName, config);
            }
        });
    }

    /**
     * Sends the message to every player in the online list, not a filtered group, and logs it as
     * well.
     */
    private static void alertStaff(MinecraftServer server, String playerName, ModConfig config) {
        String msg = config.staffAlertMessage.replace("%player%", playerName);
        // §c colours the prefix and §r resets formatting before the configured message.
        class_2561 text = class_2561.method_43470("§c[EvriVan] §r" + msg);
        for (class_3222 recipient : server.method_3760().method_14571()) {
            recipient.method_64398(text);
        }
        EvriVan.LOGGER.warn("[ALERT] {}", msg);
    }

    // ── World Helpers ────────────────────────────────────────────────────

    private static PendingCheck placeCheckSign(class_3222 player, PendingCheck check, long currentTick) {
        // Returns the check moved to PLACED with its real world and position, or null when no spot
        // is free or no sign entity appears.
        class_3218 level = player.method_51469();
        class_2338 signPos = findSignPosition(player, level);
        if (signPos == null) {
            EvriVan.LOGGER.debug("Could not find valid sign position for {}",
                    player.method_5477().getString());
            return null;
        }

        class_2680 signState = class_2246.field_10121.method_9564();
        level.method_8652(signPos, signState, 3);

        class_2586 be = level.method_8321(signPos);
        if (be instanceof class_2625 sign) {
            // Place detection token on DETECTION_LINE
            String detectionKey = ModConfig.get().detectionKeys.get(0);
            class_2561 detectionText = class_2561.method_48321(detectionKey, check.expectedText());
            sign.method_49841(signText -> signText.method_49857(DETECTION_LINE, detectionText), true);
            sign.method_5431();
            level.method_8413(signPos, signState, signState, 3);

            EvriVan.LOGGER.debug("Placed check sign for {} at {}",
                    player.method_5477().getString(), signPos);

            // Example: a sign placed at tick 1000 makes the editor step due at tick 1005, which
            // gives the client time to get the block first.
            return check.withPhase(PendingCheck.Phase.PLACED, level, signPos,
                    currentTick + SYNC_DELAY_TICKS);
        } else {
            // Without a sign entity, the spot is reset to the same block that cleanupSign writes.
            level.method_8652(signPos, class_2246.field_10124.method_9564(), 3);
            return null;
        }
    }

    // Returns the first air position near the player, or null if none is free
    private static class_2338 findSignPosition(class_3222 player, class_3218 level) {
        // Offsets from the player's position are tried in a fixed order, with the player's own
        // position last; the first air position wins.
        class_2338 base = player.method_24515();
        class_2338[] candidates = {
            base.method_10086(3),
            base.method_10086(4),
            base.method_10095(),
            base.method_10072(),
            base.method_10078(),
            base.method_10067(),
            base,
        };
        for (class_2338 pos : candidates) {
            class_2680 state = level.method_8320(pos);
            if (state.method_26215()) return pos;
        }
        return null;
    }

    private static void cleanupSign(class_3218 level, PendingCheck check) {
        // The placeholder position marks a check that never placed a sign, so nothing is removed
        // and a WAITING check's null world is never touched.
        if (check.pos().equals(class_2338.field_10980)) return;
        // Failures are logged and swallowed so a queued cleanup cannot throw into its caller.
        try {
            level.method_8652(check.pos(), class_2246.field_10124.method_9564(), 3);
            EvriVan.LOGGER.debug("Cleaned up sign at {}", check.pos());
        } catch (Exception e) {
            EvriVan.LOGGER.error("Failed to clean up sign at {}", check.pos(), e);
        }
    }

    private static String generateFallback() {
        // Wraps a fresh random 64-bit value in hex between brackets so each check expects a
        // different string; for example, 255 becomes ⟦ff⟧.
        return "⟦" + Long.toHexString(ThreadLocalRandom.current().nextLong()) + "⟧";
    }
}
