package com.wellaren.context;

/** Whether the player is playing. */
public class PlayerManager {
    public boolean playing;

    /**
     * Only a flag: setting it starts or stops nothing. The player sets it on play and on stop.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
