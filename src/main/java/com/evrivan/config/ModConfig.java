package com.evrivan.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Settings read from config/evrivan.json under the server's directory, which is written with the
 * defaults when it is missing. A key left out of the file keeps its default.
 */
public class ModConfig {

    public enum Action { KICK, BAN, ALERT }

    private static final Path PATH = Path.of("config", "evrivan.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static ModConfig instance = new ModConfig();

    public boolean checkOnJoin = true;
    // Seconds after joining before the sign is placed, picked at random between the two.
    public int joinCheckDelayMin = 10;
    public int joinCheckDelayMax = 30;
    // Seconds to wait for the client's answer once the editor is closed.
    public int checkTimeoutSeconds = 10;
    public boolean periodicCheck = true;
    public int periodicCheckIntervalSeconds = 300;
    // Translation keys of the client mods to detect; the first is placed on the sign.
    public List<String> detectionKeys = List.of("evrivan.check");
    public Action action = Action.KICK;
    // %player% stands for the detected player's name.
    public String kickMessage = "A disallowed client mod was detected.";
    public String banMessage = "A disallowed client mod was detected.";
    public String staffAlertMessage = "%player% was detected with a disallowed client mod.";

    public static void load() {
        try {
            if (Files.exists(PATH)) {
                instance = GSON.fromJson(Files.readString(PATH), ModConfig.class);
            } else {
                instance = new ModConfig();
                Files.createDirectories(PATH.getParent());
                Files.writeString(PATH, GSON.toJson(instance));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ModConfig get() {
        return instance;
    }
}
