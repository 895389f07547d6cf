// Stand-in for the Bukkit server API: only what LanlaNorPlugin calls.
package org.bukkit.command;

public class Command {}
