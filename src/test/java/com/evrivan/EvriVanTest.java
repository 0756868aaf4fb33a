/*
 * Runs the mod's server entrypoints against an in-process server, ticks it by hand and checks
 * printed text and block states. Each test first calls start, which writes or deletes
 * config/evrivan.json, clears the event listeners, runs the entrypoints, builds a new server and
 * captures output. Players join with or without a translation for evrivan.check.
 */
package com.evrivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.Loader;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_2877;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each test starts the mod as the stand-in host does and reads what the server prints. Players
 * stand at 0 64 0, so a sign goes to 0 67 0 first.
 */
class EvriVanTest {

    private static final Path CONFIG = Path.of("config", "evrivan.json");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private MinecraftServer server;

    // Settings over quick ones (a sign 20 ticks after joining, 1 second to answer), or no file.
    private void start(String settings) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // With no file left over, start(null) has the mod write its defaults, which the first test
        // reads back.
        Files.deleteIfExists(CONFIG);
        // Gson's lenient parsing accepts the unquoted keys and single quotes; the settings come
        // last, so a repeated key replaces the quick value.
        if (settings != null) Files.writeString(CONFIG, "{joinCheckDelayMin: 1, joinCheckDelayMax: 1, "
                + "checkTimeoutSeconds: 1, periodicCheck: false, action: ALERT, staffAlertMessage: 'caught %player%', "
                + settings + "}");
        // The listener lists are static, so without clearing them a second start would register
        // the mod again and each event would reach it twice.
        ServerTickEvents.END_SERVER_TICK.listeners.clear();
        ServerPlayConnectionEvents.JOIN.listeners.clear();
        ServerPlayConnectionEvents.DISCONNECT.listeners.clear();
        Loader.initServerMods();
        server = new MinecraftServer();
        out.reset();
        System.setOut(new PrintStream(out, true));
    }

    private class_3222 join(String name, boolean modded) {
        // A modded client renders a line keyed evrivan.check as Anything; a vanilla one renders
        // the line's fallback.
        return server.method_3760().join(name, modded ? Map.of("evrivan.check", "Anything") : Map.of());
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    private int count(String text) {
        // Limit -1 keeps trailing empty pieces: aXbX split on X gives a, b and an empty piece, 3 -
        // 1 = 2; Pattern.quote keeps the brackets literal.
        return out.toString().split(Pattern.quote(text), -1).length - 1;
    }

    private String block(int x, int y, int z) {
        return server.world.method_8320(new class_2338(x, y, z)).block().name();
    }

    @Test
    void startWritesTheDefaultsAndKicksAModdedClient() throws Exception {
        start(null);
        assertTrue(Files.readString(CONFIG).contains("\"periodicCheckIntervalSeconds\": 300"));
        join("Alex", false);
        join("Sam", true);
        ticks(700);
        assertEquals(1, count("Sam left the game: A disallowed client mod was detected."));
        assertEquals(1, count("[to Alex] §c[EvriVan] §rSam was detected"));
        assertEquals(0, count("Alex left"));
        assertEquals("air", block(0, 67, 0));
    }

    @Test
    void joinPlacesTheTranslatableSignWithinTheDelaysAndClosesTheEditorFiveTicksLater() throws Exception {
        start("joinCheckDelayMax: 2");
        join("Alex", false);
        while (block(0, 67, 0).equals("air") && server.method_3780() < 40) ticks(1);
        int placed = server.method_3780();
        // A two-second delay lands on tick 40, as the next test shows, so this expects a tick from
        // 20 up to 39.
        assertTrue(placed >= 20 && placed < 40);
        class_2561 line = ((class_2625) server.world.method_8321(new class_2338(0, 67, 0))).frontText.lines()[3];
        assertEquals("evrivan.check", line.key());
        ticks(5);
        assertEquals(0, count("Alex sent sign"));
        // The editor closes five ticks after placement and its packet is handled a tick later.
        ticks(1);
        // Arrays.toString ends with ], so this finds the vanilla answer whose last line is the
        // untranslated fallback.
        assertEquals(1, count(line.fallback() + "]"));

        start("checkOnJoin: false");
        join("Alex", false);
        ticks(100);
        assertEquals(0, count("oak_sign"));
    }

    @Test
    void aMaximumDelayNotAboveTheMinimumGivesTheMinimum() throws Exception {
        start("joinCheckDelayMin: 2");
        join("Alex", false);
        ticks(39);
        assertEquals("air", block(0, 67, 0));
        ticks(1);
        assertEquals("oak_sign", block(0, 67, 0));
    }

    @Test
    void theSignTakesTheFirstFreeSpotAndNoFreeSpotDropsTheCheck() throws Exception {
        start("action: ALERT");
        // Three and four blocks above, then z - 1, z + 1, x + 1, x - 1 at foot level, then the
        // player's own block.
        int[][] spots = {{0, 67, 0}, {0, 68, 0}, {0, 64, -1}, {0, 64, 1}, {1, 64, 0}, {-1, 64, 0}, {0, 64, 0}};
        for (int[] spot : spots) {
            join("P" + server.method_3780(), false);
            ticks(20);
            assertEquals("oak_sign", block(spot[0], spot[1], spot[2]));
            // Once the check is over, stone fills the spot so the next check has to take the next
            // one.
            ticks(10);
            server.world.method_8652(new class_2338(spot[0], spot[1], spot[2]), class_2246.field_10340.method_9564(), 3);
        }
        join("Last", false);
        ticks(30);
        assertEquals(7, count("set to oak_sign"));
    }

    @Test
    void aVanillaClientPassesAndAModdedOneIsFlaggedWhileOnline() throws Exception {
        start("periodicCheck: true, periodicCheckIntervalSeconds: 3");
        join("Alex", false);
        join("Sam", true);
        ticks(30);
        assertEquals("air", block(0, 67, 0));
        assertEquals("air", block(0, 68, 0));
        assertEquals(2, count("caught Sam"));
        assertEquals(0, count("caught Alex"));
        ticks(150);
        // Sam stays at his join-check answer: a flagged player gets no more checks while online.
        assertEquals(3, count("Alex sent sign"));
        assertEquals(1, count("Sam sent sign"));
    }

    @ParameterizedTest
    @CsvSource({"KICK, Sam left the game: out Sam", "BAN, Command: ban Sam banned Sam", "ALERT, [to Sam] §c[EvriVan] §rcaught Sam"})
    void eachActionAlertsEveryoneOnline(String action, String expected) throws Exception {
        // BAN runs a ban command with the message, which disconnects Sam with that reason.
        start("action: " + action + ", kickMessage: 'out %player%', banMessage: 'banned %player%'");
        join("Alex", false);
        join("Sam", true);
        ticks(30);
        assertEquals(1, count(expected));
        assertEquals(1, count("[to Alex] §c[EvriVan] §rcaught Sam"));
        // Alex is alerted under every action; only ALERT leaves Sam online.
        assertEquals(action.equals("ALERT") ? 0 : 1, count("Sam left the game"));
    }

    @Test
    void aSilentClientTimesOutAndOnlyLosesTheSign() throws Exception {
        start("action: KICK");
        class_3222 sam = join("Sam", true);
        sam.silent = true;
        // The editor closes at tick 25 and the one-second timeout ends 20 ticks later, at 45,
        // between these checks.
        ticks(44);
        assertEquals("oak_sign", block(0, 67, 0));
        // With stone at the same spot in the nether and Sam there, the sign must go from the world
        // it was placed in.
        server.nether.method_8652(new class_2338(0, 67, 0), class_2246.field_10340.method_9564(), 3);
        sam.world = server.nether;
        ticks(2);
        assertEquals("air", block(0, 67, 0));
        assertEquals("stone", server.nether.method_8320(new class_2338(0, 67, 0)).block().name());
        assertEquals(0, count("Sam left"));
    }

    @Test
    void leavingDropsTheCheckWithItsSignAndTheFlag() throws Exception {
        start("action: ALERT");
        class_3222 sam = join("Sam", true);
        ticks(22);
        // Leaving before the editor closes removes the sign at once, with no tick in between.
        sam.field_13987.method_52396(class_2561.method_43470("bye"));
        assertEquals("air", block(0, 67, 0));
        // The first session never answered; each rejoin is caught anew, so the flag ends with the
        // session.
        for (int detections = 1; detections <= 2; detections++) {
            sam = join("Sam", true);
            ticks(30);
            assertEquals(detections, count("caught Sam"));
            sam.field_13987.method_52396(class_2561.method_43470("bye"));
        }
    }

    @Test
    void periodicChecksComeEachIntervalUnlessItIsZero() throws Exception {
        start("checkOnJoin: false, periodicCheck: true, periodicCheckIntervalSeconds: 1");
        join("Alex", false);
        // A round finds Alex still under the check of the round before every other time.
        ticks(100);
        assertEquals(2, count("Alex sent sign"));

        // checkOnJoin is back to true, so the one answer is the join check's, and interval 0 gives
        // no rounds.
        start("periodicCheck: true, periodicCheckIntervalSeconds: 0");
        join("Alex", false);
        ticks(100);
        assertEquals(1, count("Alex sent sign"));
    }

    @Test
    void strayAnswersChangeNothingAndAShortLineArrayIsDetected() throws Exception {
        start("action: ALERT");
        class_3222 alex = join("Alex", false);
        ticks(21);
        alex.field_13987.method_12071(new class_2877(new class_2338(0, 67, 0), new String[] {"", "", "", "x"}));
        ticks(4);
        alex.field_13987.method_12071(new class_2877(new class_2338(0, 68, 0), new String[] {"", "", "", "x"}));
        ticks(10);
        assertEquals(0, count("caught"));

        class_3222 sam = join("Sam", false);
        ticks(25);
        // An empty line array sent before Sam's own vanilla answer arrives flags him: one alert
        // each to Alex and Sam, none more afterwards.
        sam.field_13987.method_12071(new class_2877(new class_2338(0, 67, 0), new String[0]));
        ticks(10);
        assertEquals(2, count("caught Sam"));
    }
}
