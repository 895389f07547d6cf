// Stand-in for the Bukkit server API: only what LanlaNorPlugin calls.
package org.bukkit.entity;

public interface Player {
    String getName();
}
