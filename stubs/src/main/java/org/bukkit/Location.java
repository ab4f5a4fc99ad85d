/* Bukkit API stand-in: a location, empty here. */
package org.bukkit;

public class Location {}
