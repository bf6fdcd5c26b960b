/*
 * Pairs a player controller with a switch kind; both are final, so a listener built from it always
 * acts on one player and one switch.
 */
package app.ui;

/**
 * A player switch of the settings sheet, handed to ToggleListener(0, ...): kind 0 subtitles,
 * 1 automatic next episode, 2 data saver, any other mute.
 */
public final class PlayerOption {
    public final PlayerController player;
    public final int kind;

    public PlayerOption(PlayerController player, int kind) {
        this.player = player;
        this.kind = kind;
    }
}
