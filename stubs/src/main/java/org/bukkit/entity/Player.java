/*
 * Stand-in for a player on the server: a name, the UUID an offline-mode server derives from it,
 * health and max health. Everything the player receives and each change of health and max health
 * is printed on the server's output as one line that names the player, colour codes stripped.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final Server server;
    private final AttributeInstance maxHealth = new AttributeInstance(value -> print("max health " + value));
    private double health = 20;

    public Player(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    // The same name gives the same UUID on every run, so data.yml still matches after a restart.
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getPlayerExact(name) == this;
    }

    public double getHealth() {
        return health;
    }

    // 0 is death; anything outside 0 to the max health is refused, as on the server.
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth.getBaseValue())
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getBaseValue());
        this.health = health;
        print(health == 0 ? "dies" : "health " + health);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return maxHealth;
    }

    public Location getLocation() {
        return new Location();
    }

    @Override
    public void sendMessage(String message) {
        print("chat: " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        print("title: " + title + " / " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("sound: " + sound);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            print(type + ": " + BaseComponent.toPlainText(components));
        }
    }

    private void print(String text) {
        server.print("[" + name + "] " + ChatColor.stripColor(text));
    }
}
