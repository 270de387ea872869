// Stand-in for Paper's org.bukkit.command.Command: a command declared in plugin.yml.
package org.bukkit.command;

public final class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
