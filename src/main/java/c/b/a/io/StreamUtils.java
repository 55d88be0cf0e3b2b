package c.b.a.io;

import app.transfer.ProgressReporter;
import app.scanner.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers
 */
public class StreamUtils {

    /**
     * Scans the tail of the first len bytes for '~' followed by 'E'. A "~S" pair clears the state,
     * so the start marker does not count.
     */
    private static boolean containsEndMarker(byte[] bytes, int len, Character last) {
        if (bytes == null || bytes.length < len) {
            return false;
        }

        // alleen de laatste bytes worden bekeken
        final int offset = 4;
        // With offset 4, len 10 scans indices 6 to 9 and len 3 scans 0 to 2.
        final int index = len - Math.min(offset, len);

        for (int i = index; i < len; i++) {
            if (bytes[i] == '~') {
                // This only rebinds the parameter, so the caller's value is not updated between
                // calls.
                last = '~';
            } else if (last == '~') {
                if (bytes[i] == 'E') {
                    return true;
                } else if (bytes[i] == 'S') {
                    last = '0';
                }
            }
        }

        return false;
    }

    /**
     * Kopieer van de input & strip de BOM
     * 
     * @param pIn
     *            de bron stream
     * 
     * @return geef een byte array
     * @throws IOException
     *             indien er iets misging bij de interactie
     */
    public static byte[] readToBytes(InputStream pIn) throws IOException {
        Preconditions.check(pIn, "Inputstream is null");
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copyStripped(pIn, baos);
        return baos.toByteArray();
    }

    /**
     * Kopieer inhoud van bron van ene locatie naar de andere
     * 
     * @param pIn
     *            de bron stream
     * @param pOut
     *            de uitvoer stream
     * @param pLen
     *            lengte van de originele stream
     * @param reporter
     *            de voortgangsrapporteur
     * 
     * @throws IOException
     *             indien er iets misging bij de interactie
     */
    public static void copyWithProgress(InputStream pIn, FileOutputStream pOut, int pLen, ProgressReporter reporter) throws IOException {
        Preconditions.check(pIn, "InputStream is null");
        byte[] buffer = new byte[8192];
        int len = 0;
        int count = 0;
        boolean run = true;
        do {
            // Each read is capped at pLen - count, so bytes past pLen stay in the stream.
            len = pIn.read(buffer, 0, Math.min(pLen - count, buffer.length));
            if (len < 0) {
                run = false;
            } else {
                count += len;
                reporter.setProgress(count, pLen);
                pOut.write(buffer, 0, len);
                // The loop exits when the copied count equals pLen or the stream ends.
                if (count == pLen) {
                    run = false;
                }
            }
        } while (run);
    }

    /**
     * Lees inhoud van stream
     * 
     * @param pIn
     *            de bron stream
     * @return geef een byte array
     * @throws IOException
     *             indien er iets misging bij de interactie
     */
    public static byte[] readBytes(InputStream pIn) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // Only bytes already reported by available() are read, so this returns without waiting for
        // more data.
        while (pIn.available() > 0) {
            len = pIn.read(buffer, 0, buffer.length);
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }

    /**
     * Kopieer van de input & strip de BOM
     * 
     * @param pIn
     *            de bron stream
     * @param pOut
     *            uitvoer stream
     * @throws IOException
     *             indien er iets misging bij de interactie
     */
    public static void copyStripped(InputStream pIn, OutputStream pOut) throws IOException {
        Preconditions.check(pIn, "Inputstream is null");
        Preconditions.check(pOut, "Outputsream is null");
        byte[] buffer = new byte[8192];
        // The last bytes read so far, so a marker split over two reads is still found.
        byte[] tail = new byte[4];
        int len = 0;
        Character last = '0';
        boolean first = true;
        // Repeats until the data read so far ends in an end marker or the stream ends.
        while (!containsEndMarker(tail, tail.length, last)) {
            do {
                len = pIn.read(buffer, 0, buffer.length);
                if (len < 0) {
                    return;
                }
                // strip BOM
                if (first && len >= 2 && ((buffer[0] & 0xff) == 0xff && (buffer[1] & 0xfe) == 0xfe || (buffer[0] & 0xfe) == 0xfe && (buffer[1] & 0xff) == 0xff || (buffer[0] == 0 && buffer[1] == 0))) {
                    pOut.write(buffer, 2, len - 2);
                } else {
                    pOut.write(buffer, 0, len);
                }
                first = false;
                int keep = Math.min(len, tail.length);
                System.arraycopy(tail, keep, tail, 0, tail.length - keep);
                System.arraycopy(buffer, len - keep, tail, tail.length - keep, keep);
            } while (pIn.available() > 0);
        }
    }

}
