/*
 * Serializable holder for a list of MyClip, marked @Keep so code shrinking leaves the class and
 * its members intact.
 */
package net.telrovex.clipboard;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public final class Clips implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<MyClip> clips;

    public Clips() {

    }

    public List<MyClip> getClips() {
        return clips;
    }

    public void setClips(List<MyClip> clips) {
        this.clips = clips;
    }
}
