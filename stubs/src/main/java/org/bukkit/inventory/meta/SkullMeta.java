// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: a head's owner profile.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta implements Damageable {
    private PlayerProfile owner;

    public PlayerProfile getOwnerProfile() {
        return owner;
    }

    public void setOwnerProfile(PlayerProfile profile) {
        owner = profile;
    }

    @Override
    protected void copyOwn(ItemMeta source) {
        owner = ((SkullMeta) source).owner;
    }

    @Override
    protected List<Object> state() {
        List<Object> state = super.state();
        state.add(owner);
        return state;
    }
}
