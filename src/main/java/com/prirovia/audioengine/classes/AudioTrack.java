/*
 * Plain holder for one playlist entry: its file name, display title, image and three user flags.
 */
package com.prirovia.audioengine.classes;

public class AudioTrack {

    public String trackName;
    public String displayTitle;
    public String associatedImage;
    public boolean favorite;
    public boolean selected;
    public boolean unlocked;

}
