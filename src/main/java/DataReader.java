import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's data files: bytes, big-endian ints and UTF strings. A read past the end gives
 * -1 for a byte, so the lists that end on a -1 byte stop there too.
 */
public final class DataReader {

    private DataInputStream input;

    public DataReader(InputStream stream) {
        input = new DataInputStream(stream);
    }

    public byte readByte() {
        try {
            return input.readByte();
        } catch (IOException ex) {
            return -1;
        }
    }

    public int readInt() {
        try {
            return input.readInt();
        } catch (IOException ex) {
            // A failed read gives 0 here and "" from readString, so a stored 0 or empty string
            // cannot be told from the end.
            return 0;
        }
    }

    public String readString() {
        try {
            return input.readUTF();
        } catch (IOException ex) {
            return "";
        }
    }
}
