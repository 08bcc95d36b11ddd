// Stand-in for the Nokia UI API's Sound, which no registry serves. A phone plays the tone through
// its speaker; this one keeps only whether it is playing.
package com.nokia.mid.sound;

public class Sound
{
    private boolean playing;

    /**
     * data and type are ignored here, and play makes no sound, while the Nokia class plays the
     * tone they describe.
     */
    public Sound(byte[] data, int type)
    {
    }

    public void play(int loop)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
