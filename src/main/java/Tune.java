import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A tune on a media Player. Where the handset (or the host machine) has no sound device the
 * Player cannot be made or started; the tune then stays silent.
 */
public final class Tune {

    private Player player;

    public Tune(InputStream stream) {
        try {
            // Realized and prefetched here, so a Player that cannot load fails now and leaves
            // player null instead of failing on each play.
            player = Manager.createPlayer(stream, "audio/x-wav");
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
            player = null;
        }
    }

    /**
     * Plays from the start, loops times in all; -1 plays until stop.
     */
    public void play(int loops) {
        if (player == null) {
            return;
        }
        try {
            // A started Player rejects setLoopCount, so it is stopped first; the rewind makes
            // every play begin at the start.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ex) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ex) {
        }
    }
}
