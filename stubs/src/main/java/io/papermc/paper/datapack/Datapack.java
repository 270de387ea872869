// Stand-in for Paper's io.papermc.paper.datapack.Datapack: a pack of the world's datapacks folder, "file/<entry>".
package io.papermc.paper.datapack;

public final class Datapack {
    private final String name;
    private boolean enabled;

    public Datapack(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
