/*
 * Runs a per-player timed challenge where each participant loses 2 max-health points every two
 * minutes until 2 remain, and the next loss kills them and ends the challenge. State is kept in
 * UUID-keyed maps. nextLossAt holds a wall-clock deadline only while a player is online, and
 * remainingMs holds leftover time so progress survives quits and restarts. A once-per-second tick
 * compares deadlines with the clock to drive the action-bar countdown, the one-time warning and
 * loseHeart. Join, quit and disable convert between deadline and remaining time, and
 * saveData/loadData persist max health and remaining time in data.yml.
 */
package com.valvodor.dshearts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class DSHeartsPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * 2 * 60 * 1000 = 120000 ms per cycle.
     */
    private static final long INTERVAL_MS = 2 * 60 * 1000L; // lose 1 heart every 2 minutes
    private static final double HEALTH_REDUCTION = 2.0; // 1 heart = 2 health points
    private static final double START_HEALTH = 20.0; // 10 hearts = 20 health points
    private static final double MIN_HEALTH = 2.0; // minimum 1 heart
    private static final long WARN_THRESHOLD_MS = 10 * 1000L; // warn 10 seconds before

    /**
     * A key here is what marks an active challenge for status, join and respawn, and saveData
     * writes only players present in this map.
     */
    private final Map<UUID, Double> maxHealth = new HashMap<>(); // player max health
    /**
     * Updated to the live value only on quit and disable; start and each heart loss reset it to a
     * full interval, and tick never touches it.
     */
    private final Map<UUID, Long> remainingMs = new HashMap<>(); // time until next heart loss
    /**
     * Entries exist only for online players with an active challenge; tick skips anyone without
     * one, so a player loaded from disk has no deadline until onJoin sets it.
     */
    private final Map<UUID, Long> nextLossAt = new HashMap<>(); // actual timestamp for next loss
    /**
     * Filled by tick the first time a cycle enters the final 10 seconds; cleared on heart loss,
     * start, stop and quit so the next cycle warns again.
     */
    private final Set<UUID> warned = new HashSet<>(); // who already got warning for this cycle

    private File dataFile;
    private FileConfiguration data;
    private BukkitTask ticker;

    @Override
    public void onEnable() {
        // Creates the folder so the later save to data.yml has a directory to write into.
        getDataFolder().mkdirs();
        dataFile = new File(getDataFolder(), "data.yml");
        if (dataFile.exists()) {
            data = YamlConfiguration.loadConfiguration(dataFile);
        } else {
            data = new YamlConfiguration();
        }

        // Must run after data is assigned above, because loadData reads from that field.
        loadData();
        getServer().getPluginManager().registerEvents(this, this);
        // Fails enable with a NullPointerException if the command is not declared for the plugin.
        Objects.requireNonNull(getCommand("dsstart")).setExecutor(this);
        Objects.requireNonNull(getCommand("dsstart")).setTabCompleter(this);

        // 20-tick delay and period, about one second at normal server speed; tick therefore sees
        // each countdown second once.
        ticker = getServer().getScheduler().runTaskTimer(this, this::tick, 20, 20);
        getLogger().info("DSHeartsPlugin enabled — 1 heart every 2 minutes challenge ready.");
    }

    @Override
    public void onDisable() {
        // Converts live deadlines back to remaining time before saving; e.g. next = now + 45000
        // stores 45000, and an overdue deadline is clamped to 0 so the loss happens on the first
        // tick after rejoin.
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Long next = nextLossAt.get(p.getUniqueId());
            if (next != null) {
                remainingMs.put(p.getUniqueId(), Math.max(0, next - now));
            }
        }
        saveData();
        if (ticker != null)
            ticker.cancel();
        getLogger().info("DSHeartsPlugin disabled — data saved.");
    }

    // ── Ticker ────────────────────────────────────────────────────────

    private void tick() {
        long now = System.currentTimeMillis();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            Long next = nextLossAt.get(uuid);
            if (next == null)
                continue; // no active challenge

            // Milliseconds left in this cycle; zero or negative means the deadline has passed.
            long rem = next - now;

            if (rem <= 0) {
                // loseHeart either sets a fresh deadline or clears the challenge, so the following
                // tick will not see the same overdue value.
                loseHeart(player);
                warned.remove(uuid);
                continue;
            }

            String countdown = formatTime(rem);
            // Countdown turns red in the final 10 seconds, the same window that triggers the
            // warning below.
            ChatColor color = rem <= WARN_THRESHOLD_MS ? ChatColor.RED : ChatColor.YELLOW;

            // action bar
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(color + "❤ Next heart lost in " + ChatColor.WHITE + countdown));

            // warning at 10s
            if (rem <= WARN_THRESHOLD_MS && warned.add(uuid)) {
                player.sendTitle(
                        ChatColor.RED + "" + ChatColor.BOLD + "WARNING",
                        ChatColor.YELLOW + "A heart is about to disappear!",
                        5, 40, 10);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.7f);
                player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[Challenge] "
                        + ChatColor.YELLOW + "A heart disappears in " + formatTime(rem) + "!");
            }
        }
    }

    // ── Core mechanic ─────────────────────────────────────────────────

    private void loseHeart(Player player) {
        UUID uuid = player.getUniqueId();
        Double max = maxHealth.get(uuid);
        // No active challenge, e.g. stopped between scheduling and this call; nothing to take.
        if (max == null)
            return;

        // All state is cleared before the kill so tick, respawn and saveData no longer treat the
        // player as participating.
        // If already at minimum (1 heart), kill the player
        if (max <= MIN_HEALTH) {
            // Clear the challenge and kill the player
            nextLossAt.remove(uuid);
            remainingMs.remove(uuid);
            maxHealth.remove(uuid);
            warned.remove(uuid);

            player.sendTitle(
                    ChatColor.DARK_RED + "" + ChatColor.BOLD + "NO HEARTS LEFT",
                    ChatColor.RED + "CHALLENGE OVER!",
                    10, 80, 20);
            player.sendMessage(ChatColor.DARK_RED + "" + ChatColor.BOLD + "[Challenge] "
                    + ChatColor.RED + "NO HEARTS LEFT — CHALLENGE OVER!");
            player.playSound(player.getLocation(), Sound.ENTITY_WITHER_DEATH, 1f, 1f);

            // Kill the player
            player.setHealth(0);
            setMaxHealth(player, START_HEALTH);
            // Rewrites the file without this player, so the ended challenge does not come back on
            // restart.
            saveData();
            return;
        }

        // E.g. 20.0 becomes 18.0, shown as 9 hearts.
        double newMax = max - HEALTH_REDUCTION;
        // Only reachable with values not on the 2-point grid, such as a loaded 3.0, which would
        // drop to 1.0 and is raised to 2.0.
        if (newMax < MIN_HEALTH) {
            newMax = MIN_HEALTH;
        }

        maxHealth.put(uuid, newMax);
        setMaxHealth(player, newMax);

        // Reset the timer for next heart loss
        nextLossAt.put(uuid, System.currentTimeMillis() + INTERVAL_MS);
        remainingMs.put(uuid, INTERVAL_MS);

        // Integer truncation: 18.0 gives 9, a loaded 3.0 would give 1.
        int heartsLeft = (int) (newMax / 2);
        player.sendTitle(
                ChatColor.RED + "" + ChatColor.BOLD + "-1 HEART!",
                ChatColor.YELLOW + "Max health: " + heartsLeft + " hearts",
                10, 50, 20);
        player.sendMessage(ChatColor.RED + "❤ " + ChatColor.GRAY + "You lost a heart! Max health now: "
                + ChatColor.RED + heartsLeft + ChatColor.GRAY + " hearts.");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 0.8f);
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
        saveData();
    }

    private void setMaxHealth(Player player, double health) {
        // Without a max-health attribute nothing changes, including current health.
        AttributeInstance attr = player.getAttribute(Attribute.MAX_HEALTH);
        if (attr == null)
            return;
        attr.setBaseValue(health);
        // Current health above the new max is pulled down to it; an out-of-range value throws
        // IllegalArgumentException, which is swallowed so the caller continues.
        if (player.getHealth() > health) {
            try {
                player.setHealth(health);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    // ── Start / stop / status ─────────────────────────────────────────

    private void startChallenge(Player player) {
        // Overwrites any existing entry, so starting mid-challenge restarts at 10 hearts with a
        // full interval.
        UUID uuid = player.getUniqueId();
        maxHealth.put(uuid, START_HEALTH);
        remainingMs.put(uuid, INTERVAL_MS);
        nextLossAt.put(uuid, System.currentTimeMillis() + INTERVAL_MS);
        warned.remove(uuid);

        setMaxHealth(player, START_HEALTH);
        // Full heal after the attribute is back to 20, so 20 is within range.
        try {
            player.setHealth(START_HEALTH);
        } catch (IllegalArgumentException ignored) {
        }

        player.sendTitle(
                ChatColor.GREEN + "" + ChatColor.BOLD + "CHALLENGE STARTED",
                ChatColor.YELLOW + "You lose 1 heart every 2 minutes!",
                10, 60, 20);
        player.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + "[Challenge] " + ChatColor.GRAY
                + "Every 2 minutes you permanently lose 1 heart. Survive as long as you can!");
        player.sendMessage(
                ChatColor.GRAY + "Use " + ChatColor.WHITE + "/dsstart stop " + ChatColor.GRAY + "to end the challenge early.");
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
        saveData();
    }

    private void stopChallenge(Player player) {
        UUID uuid = player.getUniqueId();
        maxHealth.remove(uuid);
        remainingMs.remove(uuid);
        nextLossAt.remove(uuid);
        warned.remove(uuid);

        // Restores the base max to 20 but does not heal; current health stays where it was.
        setMaxHealth(player, START_HEALTH);

        player.sendTitle(
                ChatColor.GREEN + "" + ChatColor.BOLD + "CHALLENGE STOPPED",
                ChatColor.GRAY + "Max health restored to 10 hearts",
                10, 40, 10);
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
        player.sendMessage(ChatColor.GREEN + "[Challenge] " + ChatColor.GRAY + "Challenge stopped. Max health restored.");
        saveData();
    }

    private void resetChallenge(Player player) {
        // Reset is stop plus an extra chat hint; stop already saves.
        stopChallenge(player);
        player.sendMessage(ChatColor.GREEN + "[Challenge] " + ChatColor.GRAY + "Challenge reset. Use "
                + ChatColor.WHITE + "/dsstart" + ChatColor.GRAY + " to begin again.");
    }

    // ── Command ───────────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command starts the sender's own challenge, the same as the start subcommand.
        if (args.length == 0) {
            // /dsstart alone = start your own challenge
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can start the challenge.");
                return true;
            }
            startChallenge((Player) sender);
            return true;
        }

        // Subcommands match case-insensitively; Locale.ROOT avoids locale-specific lowercasing.
        String sub = args[0].toLowerCase(Locale.ROOT);

        if (sub.equals("start")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can start.");
                return true;
            }
            startChallenge((Player) sender);
            return true;
        }

        if (sub.equals("stop")) {
            // A second argument selects another online player by exact name; otherwise the sender
            // is the target.
            Player target = resolveTarget(sender, args);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }
            stopChallenge(target);
            // The target already got the stop title and messages, so the sender is only told
            // separately when it is someone else.
            if (!target.equals(sender)) {
                sender.sendMessage(ChatColor.GRAY + "Stopped challenge for " + target.getName() + ".");
            }
            return true;
        }

        if (sub.equals("reset")) {
            Player target = resolveTarget(sender, args);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }
            resetChallenge(target);
            if (!target.equals(sender)) {
                sender.sendMessage(ChatColor.GRAY + "Reset challenge for " + target.getName() + ".");
            }
            return true;
        }

        if (sub.equals("status")) {
            Player target = resolveTarget(sender, args);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }
            UUID uuid = target.getUniqueId();
            if (!maxHealth.containsKey(uuid)) {
                sender.sendMessage(ChatColor.GRAY + target.getName() + " has no active challenge.");
            } else {
                Long next = nextLossAt.get(uuid);
                // Remaining time is computed live from the deadline; an offline player has no
                // deadline, so this shows 0:00.
                long remaining = next == null ? 0 : Math.max(0, next - System.currentTimeMillis());
                // Max HP is printed in raw health points (e.g. 18.0), not hearts.
                sender.sendMessage(ChatColor.YELLOW + "[Challenge] " + ChatColor.GRAY + target.getName()
                        + " — Max HP: " + ChatColor.RED + maxHealth.get(uuid)
                        + ChatColor.GRAY + " / Next heart in: " + ChatColor.WHITE + formatTime(remaining));
            }
            return true;
        }

        sender.sendMessage(ChatColor.RED + "Usage: /dsstart [start|stop|reset|status] [player]");
        return true;
    }

    private Player resolveTarget(CommandSender sender, String[] args) {
        if (args.length >= 2) {
            // Exact-name lookup of online players only; an offline or misspelled name yields null
            // and a "Player not found." reply.
            return Bukkit.getPlayerExact(args[1]);
        }
        // Console without a name argument has no implicit target, so it gets null too.
        return sender instanceof Player ? (Player) sender : null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            for (String s : Arrays.asList("start", "stop", "reset", "status")) {
                // Prefix match against the lowercased input, so "ST" suggests start, stop and
                // status.
                if (s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    out.add(s);
            }
            return out;
        }
        if (args.length == 2) {
            List<String> out = new ArrayList<>();
            // Every online name is suggested without filtering by what has been typed.
            for (Player p : Bukkit.getOnlinePlayers())
                out.add(p.getName());
            return out;
        }
        return Collections.emptyList();
    }

    // ── Events ────────────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Only players whose challenge was loaded from disk or kept across a quit are resumed.
        if (!maxHealth.containsKey(uuid))
            return;

        // A missing stored value gives a full two-minute interval.
        long rem = remainingMs.getOrDefault(uuid, INTERVAL_MS);

        // Recalculate next loss time based on saved remaining time
        nextLossAt.put(uuid, System.currentTimeMillis() + rem);

        // The attribute is applied 20 ticks after join, using the challenge's values at that time:
        // a tick in between may already have taken an overdue heart or ended the challenge.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline() || !maxHealth.containsKey(uuid))
                return;
            double hp = maxHealth.get(uuid);
            setMaxHealth(player, hp);
            player.sendMessage(ChatColor.YELLOW + "[Challenge] " + ChatColor.GRAY + "Challenge resumed. Max health: "
                    + ChatColor.RED + (int) (hp / 2) + ChatColor.GRAY + " hearts. Next heart in "
                    + ChatColor.WHITE + formatTime(remainingMs.getOrDefault(uuid, INTERVAL_MS)) + ChatColor.GRAY + ".");
        }, 20);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Removing the deadline stops tick and onDisable from handling the offline player; the
        // remaining time is stored in its place.
        Long next = nextLossAt.remove(uuid);
        if (next != null) {
            // Clamped at 0 so an overdue deadline resumes as an immediate loss rather than a
            // negative time.
            remainingMs.put(uuid, Math.max(0, next - System.currentTimeMillis()));
            saveData();
        }
        warned.remove(uuid);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (!maxHealth.containsKey(uuid))
            return;

        // The max health is reapplied 2 ticks after respawn; the challenge is checked again in
        // case it ended in the meantime.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline())
                return;
            if (!maxHealth.containsKey(uuid))
                return;
            setMaxHealth(player, maxHealth.get(uuid));
        }, 2);
    }

    // ── Persistence ───────────────────────────────────────────────────

    private void saveData() {
        // The config is rebuilt from scratch, so players missing from maxHealth vanish from the
        // file.
        data = new YamlConfiguration();
        for (Map.Entry<UUID, Double> e : maxHealth.entrySet()) {
            String path = "players." + e.getKey();
            data.set(path + ".max", e.getValue());
            // For online players this is the value set at the last start or heart loss; only quit
            // and disable store the live remainder.
            data.set(path + ".remainingMs", remainingMs.getOrDefault(e.getKey(), INTERVAL_MS));
        }
        try {
            data.save(dataFile);
        } catch (IOException ex) {
            // Failure is only logged; in-memory state stays as it is and the next save retries.
            getLogger().warning("Could not save data.yml: " + ex.getMessage());
        }
    }

    private void loadData() {
        if (data == null)
            return;
        // A fresh or empty file has no players section, so nothing is loaded.
        if (data.getConfigurationSection("players") == null)
            return;
        for (String key : data.getConfigurationSection("players").getKeys(false)) {
            UUID uuid;
            try {
                // Keys that are not valid UUIDs are skipped instead of aborting the whole load.
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // Missing values default to 10 hearts and a full interval.
            double max = data.getDouble("players." + key + ".max", START_HEALTH);
            long rem = data.getLong("players." + key + ".remainingMs", INTERVAL_MS);
            maxHealth.put(uuid, max);
            remainingMs.put(uuid, rem);
        }
    }

    private String formatTime(long ms) {
        // Rounds up to whole seconds so a running countdown never shows 0:00; e.g. 9001 ms gives
        // 10 s, "0:10", and 120000 ms gives "2:00".
        long s = (ms + 999) / 1000;
        long min = s / 60;
        long sec = s % 60;
        return String.format("%d:%02d", min, sec);
    }
}
