// Stand-in for Paper's org.bukkit.profile.PlayerTextures: the skin's URL.
package org.bukkit.profile;

import java.net.URL;
import java.util.Objects;

public final class PlayerTextures {
    private URL skin;

    public URL getSkin() {
        return skin;
    }

    public void setSkin(URL skin) {
        this.skin = skin;
    }

    PlayerTextures copy() {
        PlayerTextures copy = new PlayerTextures();
        copy.skin = skin;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerTextures that && Objects.equals(String.valueOf(skin), String.valueOf(that.skin));
    }

    @Override
    public int hashCode() {
        return String.valueOf(skin).hashCode();
    }
}
