import java.io.InputStream;

/**
 * A short sound, played from its start on each play().
 */
public final class SoundEffect {

    private Tune sound;
    private int loops;

    /**
     * repeats is how many times the sound plays again after the first time.
     */
    public SoundEffect(InputStream stream, int repeats) {
        sound = new Tune(stream);
        // The Player counts every play, so repeats 0 gives 1 and repeats 2 gives 3.
        loops = repeats + 1;
    }

    public void play() {
        sound.play(loops);
    }
}
