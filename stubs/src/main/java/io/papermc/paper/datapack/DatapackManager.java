// Stand-in for Paper's io.papermc.paper.datapack.DatapackManager: lists the entries of the world's datapacks folder
// as packs; the enabled flags are kept in memory and survive a reload.
package io.papermc.paper.datapack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DatapackManager {
    private final File folder;
    private final Map<String, Datapack> packs = new LinkedHashMap<>();

    public DatapackManager(File folder) {
        this.folder = folder;
        reload();
    }

    public void reload() {
        String[] entries = folder.list();
        Map<String, Datapack> fresh = new LinkedHashMap<>();
        if (entries != null) {
            Arrays.sort(entries);
            for (String entry : entries) {
                String name = "file/" + entry;
                fresh.put(name, packs.getOrDefault(name, new Datapack(name)));
            }
        }
        packs.clear();
        packs.putAll(fresh);
    }

    public Collection<Datapack> getPacks() {
        return new ArrayList<>(packs.values());
    }

    public Collection<Datapack> getEnabledPacks() {
        return packs.values().stream().filter(Datapack::isEnabled).toList();
    }
}
