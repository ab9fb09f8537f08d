/*
 * Stand-in for the server's chat colours: each turns into '§' and its code inside a string, the
 * legacy form that TextComponent.fromLegacyText reads.
 */
package org.bukkit;

public enum ChatColor {
    RED('c'), YELLOW('e'), WHITE('f'), GREEN('a'), GRAY('7'), DARK_RED('4'), BOLD('l');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }

    // The stand-in server prints what players receive without colour codes.
    public static String stripColor(String text) {
        return text.replaceAll("§.", "");
    }
}
