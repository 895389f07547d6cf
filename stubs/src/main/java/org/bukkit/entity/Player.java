// Stand-in for the Bukkit server API: only what LanlaNorPlugin calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    String getName();
}
