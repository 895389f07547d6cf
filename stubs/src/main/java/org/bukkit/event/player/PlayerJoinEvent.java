// Stand-in for the Bukkit server API: only what LanlaNorPlugin calls.
package org.bukkit.event.player;

public class PlayerJoinEvent {}
