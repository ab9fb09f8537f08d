/*
 * Stand-in for a place in the world: the stand-in server has no world, so a sound is played at a
 * location that holds nothing.
 */
package org.bukkit;

public class Location {
}
