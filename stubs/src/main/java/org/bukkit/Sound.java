/*
 * Stand-in for the server's sounds: the ones the plug-in plays; the stand-in server prints the name.
 */
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_PLING, ENTITY_PLAYER_HURT, ENTITY_WITHER_DEATH
}
