/* Bukkit API stand-in: the root section of a configuration. */
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {}
