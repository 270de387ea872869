// Stand-in for Paper's org.bukkit.profile.PlayerProfile: a profile id and its textures.
package org.bukkit.profile;

import java.util.Objects;
import java.util.UUID;

public final class PlayerProfile {
    private final UUID uniqueId;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public PlayerTextures getTextures() {
        // Edits need setTextures here, while Bukkit's returned textures change the profile
        // directly.
        return textures.copy();
    }

    public void setTextures(PlayerTextures textures) {
        this.textures = textures.copy();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerProfile that && uniqueId.equals(that.uniqueId) && textures.equals(that.textures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, textures);
    }
}
