/* Bukkit API stand-in: base of the events. */
package org.bukkit.event;

public abstract class Event {}
