/*
 * Wraps one MMAPI player for a MIDI resource: the constructor creates, realizes, sets the loop
 * count, prefetches and sets the volume to 100, play starts it only while musicEnabled is true,
 * and stop halts it and rewinds it. Every step catches and ignores exceptions.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer
{
    private Player player;
    public static boolean musicEnabled = true;
    
    public MidiPlayer(final String s, final int loopCount) {
        try {
            this.player = Manager.createPlayer("1".getClass().getResourceAsStream(s), "audio/midi");
            this.player.realize();
            // In MMAPI a loop count of -1 repeats without end.
            this.player.setLoopCount(loopCount);
            this.player.prefetch();
            ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(100);
        }
        catch (Exception ex) {}
    }
    
    public void play() {
        if (!MidiPlayer.musicEnabled) {
            return;
        }
        try {
            this.player.start();
        }
        catch (Exception ex) {}
    }
    
    public void stop() {
        try {
            // MMAPI clamps a negative media time to zero, so the next play
            // starts from the beginning.
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
                this.player.setMediaTime(-1L);
            }
        }
        catch (Exception ex) {}
    }
}
