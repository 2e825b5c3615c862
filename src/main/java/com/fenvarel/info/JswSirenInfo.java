package com.fenvarel.info;

/**
 * Properties of a siren (reply 63, command 62): its serial id, volume and sounding time in
 * seconds.
 */
public class JswSirenInfo {

    private int id;
    private int volume;
    private int duration;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
