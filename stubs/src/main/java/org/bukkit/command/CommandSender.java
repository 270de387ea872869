// Stand-in for Paper's org.bukkit.command.CommandSender.
package org.bukkit.command;

/**
 * Declares only three of Bukkit's sender methods.
 */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
