// Stand-in for Paper's org.bukkit.Sound: the sounds the plug-in names.
package org.bukkit;

public enum Sound {
    BLOCK_LAVA_EXTINGUISH,
    BLOCK_NOTE_BLOCK_BASS,
    UI_STONECUTTER_TAKE_RESULT
}
