// Stand-in for the Bukkit server API: only what LanlaNorPlugin calls.
package org.bukkit.event;

public interface Listener {}
