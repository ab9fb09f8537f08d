/*
 * Drives the plug-in as the stand-in server does: loaded from plugin.yml on the class path,
 * enabled, then console lines typed as a user would and scheduler ticks. A deadline is reached by
 * writing a small remainingMs to data.yml before enable and letting the player join.
 */
package com.valvodor.dshearts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the DSHearts plug-in end to end in a Server over a fresh temporary folder, and checks what
 * that server prints and the data.yml the plug-in writes. start() optionally seeds data.yml, then
 * builds the server and loads the plug-in. run() feeds console lines and ticks, and returns just
 * the output of that call. saved() rereads data.yml from disk. A second start() in one test
 * replaces the server but keeps the folder and the output buffer, which is how a restart is
 * tested.
 */
class DSHeartsPluginTest {
    /**
     * JUnit injects a new empty folder for each test, so no data.yml carries over from one test to
     * the next.
     */
    @TempDir
    File folder;
    /**
     * Every server in a test prints into this buffer, and run() slices off only the bytes it
     * added.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    // ── Helpers ───────────────────────────────────────────────────────

    private static String uuid(String name) {
        // Same derivation as Player.getUniqueId, so a seeded entry is found when that name joins.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private File dataFile() {
        return new File(folder, "plugins/DSHearts/data.yml");
    }

    private void writeData(String yaml) throws Exception {
        dataFile().getParentFile().mkdirs();
        Files.writeString(dataFile().toPath(), "players:\n" + yaml);
    }

    // Starts a server, after writing each given "name max remainingMs" to data.yml if any.
    private void start(String... saved) throws Exception {
        // "Alice 18.0 60000" becomes a uuid key under players, with max: 18.0 and remainingMs:
        // 60000 nested beneath it.
        StringBuilder yaml = new StringBuilder();
        for (String entry : saved) {
            String[] f = entry.split(" ");
            yaml.append("  ").append(uuid(f[0])).append(":\n    max: ").append(f[1])
                    .append("\n    remainingMs: ").append(f[2]).append('\n');
        }
        // With no entries, data.yml is left as it is, so a second start() reloads what the plug-in
        // saved.
        if (saved.length > 0)
            writeData(yaml.toString());
        server = new Server(new File(folder, "plugins"), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
    }

    // Types the lines, runs the ticks and returns what the server printed meanwhile.
    private String run(int ticks, String... lines) {
        // All lines run before the first tick, so work the plug-in puts off to the scheduler shows
        // up only when enough ticks follow.
        int before = output.size();
        for (String line : lines)
            server.handle(line);
        for (int i = 0; i < ticks; i++)
            server.tick();
        return new String(output.toByteArray(), before, output.size() - before, StandardCharsets.UTF_8);
    }

    private double saved(String name, String key) {
        // A result of -1 means the player or the key is missing, as after a challenge ends or is
        // stopped.
        return YamlConfiguration.loadConfiguration(dataFile()).getDouble("players." + uuid(name) + "." + key, -1);
    }

    // ── Jobs ──────────────────────────────────────────────────────────

    @Test
    void enableDisableAndRestart() throws Exception {
        start();
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("[DSHearts] DSHeartsPlugin enabled — 1 heart every 2 minutes challenge ready."));
        run(0, "join Alice", "Alice /dsstart");
        // Lets real time pass, so the remainingMs saved at stop falls below the full 120000 ms.
        Thread.sleep(5);
        assertTrue(run(0, "stop").contains("[DSHearts] DSHeartsPlugin disabled — data saved."));
        assertTrue(saved("Alice", "remainingMs") < 120000);
        assertFalse(run(40).contains("ACTION_BAR"));
        // Reloads the data saved at stop, so max 20.0 resumes as 10 hearts.
        start();
        assertTrue(run(20, "join Alice").contains("Challenge resumed. Max health: 10 hearts."));
    }

    @Test
    void loadSkipsBadKeysAndDefaultsMissingValues() throws Exception {
        // The not-a-uuid key must be skipped. Alice lacks max, so she gets 10 hearts, and her
        // 83000 ms show as 1:23. Bob lacks remainingMs, so he gets 2:00, and his 18.0 shows as 9
        // hearts.
        writeData("  not-a-uuid:\n    max: 4.0\n  " + uuid("Alice")
                + ":\n    remainingMs: 83000\n  " + uuid("Bob") + ":\n    max: 18.0\n");
        start();
        String out = run(20, "join Alice", "join Bob");
        assertTrue(out.contains("[Alice] chat: [Challenge] Challenge resumed. Max health: 10 hearts. Next heart in 1:23."));
        assertTrue(out.contains("[Bob] chat: [Challenge] Challenge resumed. Max health: 9 hearts. Next heart in 2:00."));
    }

    @Test
    void startGivesFullHealthAndSaves() throws Exception {
        start();
        String out = run(20, "join Alice", "Alice /dsstart");
        assertTrue(out.contains("[Alice] title: CHALLENGE STARTED / You lose 1 heart every 2 minutes!\n"
                + "[Alice] chat: [Challenge] Every 2 minutes you permanently lose 1 heart. Survive as long as you can!\n"
                + "[Alice] chat: Use /dsstart stop to end the challenge early.\n[Alice] sound: BLOCK_NOTE_BLOCK_PLING"));
        assertTrue(out.contains("[Alice] max health 20.0\n[Alice] health 20.0"));
        assertTrue(out.contains("[Alice] ACTION_BAR: ❤ Next heart lost in 2:00"));
        assertEquals(20.0, saved("Alice", "max"));
        assertEquals(120000, saved("Alice", "remainingMs"));
    }

    @Test
    void startRestartsAHurtPlayerAndRefusesTheConsole() throws Exception {
        // Alice starts hurt at 18.0 with a minute left, yet the mixed-case START still restarts
        // her at 20.0 and 2:00. The console is refused both with and without the start word.
        start("Alice 18.0 60000");
        run(20, "join Alice");
        String out = run(0, "Alice /dsstart START", "Alice /dsstart status", "dsstart", "dsstart start");
        assertTrue(out.contains("[Alice] health 20.0"));
        assertTrue(out.contains("Alice — Max HP: 20.0 / Next heart in: 2:00"));
        assertTrue(out.contains("[Console] chat: Only players can start the challenge.\n"
                + "[Console] chat: Only players can start.\n"));
    }

    @Test
    void countdownEverySecondForPlayersInAChallenge() throws Exception {
        start();
        assertTrue(run(20, "join Alice", "join Bob", "Alice /dsstart").contains("Next heart lost in 2:00"));
        // One real second later the bar reads 1:59, while Bob never started and gets nothing.
        Thread.sleep(1000);
        String out = run(20);
        assertTrue(out.contains("[Alice] ACTION_BAR: ❤ Next heart lost in 1:59"));
        assertFalse(out.contains("[Bob]"));
    }

    @Test
    void warningOnceInTheLastTenSeconds() throws Exception {
        // 10000 ms is already inside the last ten seconds, and the warning must not repeat over
        // the next 20 ticks.
        start("Alice 20.0 10000");
        String out = run(20, "join Alice");
        assertTrue(out.contains("[Alice] title: WARNING / A heart is about to disappear!\n"
                + "[Alice] sound: BLOCK_NOTE_BLOCK_BASS\n[Alice] chat: [Challenge] A heart disappears in 0:10!"));
        assertFalse(run(20).contains("WARNING"));
    }

    @Test
    void heartLossAtTheDeadline() throws Exception {
        // At 0 ms each player loses 2 points, one heart. Alice goes from 20.0 to 18.0, shown as 9
        // hearts, and Bob from 3.0 to 2.0. Then the timer restarts at 2:00.
        start("Alice 20.0 0", "Bob 3.0 0");
        String out = run(20, "join Alice", "join Bob");
        assertTrue(out.contains("[Alice] max health 18.0\n[Alice] health 18.0\n"
                + "[Alice] title: -1 HEART! / Max health: 9 hearts\n"
                + "[Alice] chat: ❤ You lost a heart! Max health now: 9 hearts.\n"
                + "[Alice] sound: ENTITY_PLAYER_HURT\n[Alice] sound: BLOCK_NOTE_BLOCK_BASS"));
        assertTrue(out.contains("[Bob] max health 2.0"));
        assertEquals(18.0, saved("Alice", "max"));
        assertTrue(run(20).contains("[Alice] ACTION_BAR: ❤ Next heart lost in 2:00"));
    }

    @Test
    void challengeOverAtTheLastHeart() throws Exception {
        // 2.0 is the last heart, so the player dies, max health returns to 20.0 and the entry
        // leaves data.yml. A later respawn must not bring 2.0 back.
        start("Alice 2.0 0");
        String out = run(20, "join Alice");
        assertTrue(out.contains("[Alice] title: NO HEARTS LEFT / CHALLENGE OVER!\n"
                + "[Alice] chat: [Challenge] NO HEARTS LEFT — CHALLENGE OVER!\n"
                + "[Alice] sound: ENTITY_WITHER_DEATH\n[Alice] dies\n[Alice] max health 20.0"));
        assertEquals(-1, saved("Alice", "max"));
        assertTrue(run(0, "dsstart status Alice").contains("Alice has no active challenge."));
        assertFalse(run(20, "respawn Alice").contains("max health 2.0"));
    }

    @Test
    void overdueRejoinKeepsTheLossAndSkipsAnEndedChallenge() throws Exception {
        // Alice's overdue loss is applied before her max is set, taking 8.0 to 6.0, or 3 hearts,
        // so 8.0 never prints. Bob's 2.0 is his last heart, so nothing resumes for him.
        start("Alice 8.0 0", "Bob 2.0 0");
        String out = run(40, "join Alice", "join Bob");
        assertTrue(out.contains("[Alice] chat: [Challenge] Challenge resumed. Max health: 3 hearts. Next heart in 2:00."));
        assertFalse(out.contains("max health 8.0"));
        assertFalse(out.contains("[Bob] chat: [Challenge] Challenge resumed"));
        assertFalse(out.contains("max health 2.0"));
    }

    @Test
    void stopEndsTheChallengeWithoutHealing() throws Exception {
        // Max health goes back to 20.0 but current health is left alone, so no health line is
        // printed.
        start("Alice 18.0 60000");
        run(20, "join Alice");
        String out = run(20, "Alice /dsstart stop");
        assertTrue(out.contains("[Alice] max health 20.0\n[Alice] title: CHALLENGE STOPPED / Max health restored to 10 hearts\n"
                + "[Alice] sound: BLOCK_NOTE_BLOCK_PLING\n[Alice] chat: [Challenge] Challenge stopped. Max health restored."));
        assertFalse(out.contains("[Alice] health"));
        assertFalse(out.contains("ACTION_BAR"));
        assertEquals(-1, saved("Alice", "max"));
    }

    @Test
    void stopAnotherPlayerOrNobody() throws Exception {
        start();
        // The console's stop of Bob still reports success after Alice has already stopped him. An
        // offline name, or no name at all, gives Player not found.
        String out = run(0, "join Alice", "join Bob", "Bob /dsstart", "Alice /dsstart stop Bob", "dsstart stop Bob",
                "dsstart stop Carol", "dsstart stop");
        assertTrue(out.contains("[Bob] title: CHALLENGE STOPPED"));
        assertTrue(out.contains("[Alice] chat: Stopped challenge for Bob.\n"));
        assertTrue(out.contains("[Console] chat: Stopped challenge for Bob.\n"
                + "[Console] chat: Player not found.\n[Console] chat: Player not found.\n"));
    }

    @Test
    void resetIsStopWithAHint() throws Exception {
        start();
        String out = run(0, "join Alice", "Alice /dsstart", "Alice /dsstart reset", "dsstart reset Alice");
        assertTrue(out.contains("[Alice] chat: [Challenge] Challenge stopped. Max health restored.\n"
                + "[Alice] chat: [Challenge] Challenge reset. Use /dsstart to begin again.\n"));
        assertTrue(out.contains("[Console] chat: Reset challenge for Alice."));
    }

    @Test
    void statusUsageAndTabCompletion() throws Exception {
        start("Alice 18.0 83000");
        // With no ticks yet, status already shows 18.0 and 1:23. Tab on ST matches start, stop and
        // status but not reset. After stop, Tab lists the online names, and a third word gets
        // nothing.
        String out = run(0, "join Alice", "join Bob", "Alice /dsstart status", "Alice /dsstart status Bob",
                "dsstart status", "dsstart status Carol", "Alice /dsstart foo",
                "tab Alice /dsstart ST", "tab Alice /dsstart stop ", "tab Alice /dsstart stop Bob ");
        assertTrue(out.contains("[Alice] chat: [Challenge] Alice — Max HP: 18.0 / Next heart in: 1:23\n"
                + "[Alice] chat: Bob has no active challenge.\n"
                + "[Console] chat: Player not found.\n[Console] chat: Player not found.\n"
                + "[Alice] chat: Usage: /dsstart [start|stop|reset|status] [player]\n"
                + "[Alice] suggestions: [start, stop, status]\n[Alice] suggestions: [Alice, Bob]\n[Alice] suggestions: []\n"));
    }

    @Test
    void quitKeepsTheTimeLeft() throws Exception {
        start();
        run(0, "join Alice", "Alice /dsstart");
        // After the quit, the time left is saved below 2 minutes and the name no longer resolves.
        Thread.sleep(5);
        String out = run(20, "quit Alice", "dsstart status Alice");
        assertTrue(saved("Alice", "remainingMs") < 120000);
        assertFalse(out.contains("ACTION_BAR"));
        assertTrue(out.contains("[Console] chat: Player not found."));
    }

    @Test
    void joinResumesASecondLater() throws Exception {
        start("Alice 18.0 83000");
        // The resume needs 20 ticks: 19 show nothing and the 20th brings it. Bob has no entry and
        // gets nothing.
        assertFalse(run(19, "join Alice", "join Bob").contains("resumed"));
        String out = run(1);
        assertTrue(out.contains("[Alice] max health 18.0\n[Alice] health 18.0\n"
                + "[Alice] chat: [Challenge] Challenge resumed. Max health: 9 hearts. Next heart in 1:23.\n"));
        assertFalse(out.contains("[Bob]"));
    }

    @Test
    void respawnPutsTheChallengesMaxHealthBack() throws Exception {
        start("Alice 18.0 83000");
        run(20, "join Alice", "join Bob");
        // The server's reset to 20.0 comes first, and the challenge's 18.0 returns only on the
        // second tick after the respawn.
        assertFalse(run(1, "respawn Alice").contains("max health 18.0"));
        assertTrue(run(1).contains("[Alice] max health 18.0"));
        // Bob has no challenge, so the output ends with the server's own reset lines.
        assertTrue(run(2, "respawn Bob").endsWith("[Bob] max health 20.0\n[Bob] health 20.0\n"));
    }
}
