package c.b.a.stream;

import app.cache.list.StorageLocation;
import app.comm.status.MessageType2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Een bestandsantwoord van de host: de ASCII-kop "~S|key|len" RS "status|MSG^type|..." RS
 * "tekst|grootte" RS, gevolgd door de data en "~E". Een UTF-16 antwoord (met BOM) is een
 * foutmelding zonder data.
 */
public class ReplyStreamSource implements StreamSource {

    private final InputStream input;
    private String name = "";
    private String type = "";
    private int size;
    private StorageLocation metadata = StorageLocation.LOCAL;

    public ReplyStreamSource(InputStream input) {
        this.input = input;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StorageLocation getMetadata() {
        return metadata;
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * Leeg bij een OK-antwoord, anders de status van het antwoord.
     */
    @Override
    public String getType() {
        return type;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    /**
     * Lees de kop tot en met het derde record-scheidingsteken.
     */
    @Override
    public void read() {
        try {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int first = input.read();
            int second = input.read();
            if (first == 0xFF && second == 0xFE) {
                // text reply: an error, read up to its end marker
                byte[] buf = new byte[2];
                int n;
                while ((n = input.read(buf)) > 0) {
                    if (n == 1) {
                        int b = input.read();
                        if (b < 0) {
                            break;
                        }
                        buf[1] = (byte) b;
                    }
                    head.write(buf, 0, 2);
                    String text = head.toString("UTF-16LE");
                    if (text.endsWith("~E")) {
                        break;
                    }
                }
                name = head.toString("UTF-16LE");
                type = statusOf(name);
                return;
            }
            head.write(first);
            head.write(second);
            int separators = 0;
            int c;
            while (separators < 3 && (c = input.read()) >= 0) {
                if (c == 0x1E) {
                    separators++;
                }
                head.write(c);
            }
            name = head.toString("US-ASCII");
            String[] parts = name.split("\u001e", -1);
            type = statusOf(name);
            String text = parts.length > 2 ? parts[2] : "";
            size = Integer.parseInt(text.substring(text.lastIndexOf('|') + 1).trim());
            metadata = locationOf(parts.length > 1 ? parts[1] : "");
            // the data follows; the entry stores them, the end marker stays in the stream
        } catch (IOException | RuntimeException e) {
            type = "ReadError";
            size = 0;
        }
    }

    private static String statusOf(String reply) {
        String[] parts = reply.split("\u001e", -1);
        String status = parts.length > 1 ? parts[1].split("\\|", -1)[0] : "";
        return "OK".equals(status) ? "" : (status.isEmpty() ? "ReadError" : status);
    }

    /** Waar het bestand van elk soort antwoord thuishoort, zoals CommClient ze plaatst. */
    private static StorageLocation locationOf(String header) {
        String msg = "";
        for (String field : header.split("\\|")) {
            if (field.startsWith("MSG^")) {
                msg = field.substring(4);
            }
        }
        if (msg.equals(MessageType2.GetAppFile.getValue()) || msg.equals(MessageType2.GetScriptFileOld.getValue())) {
            return StorageLocation.OTHER;
        }
        if (msg.equals(MessageType2.GetAssetForApp.getValue()) || msg.equals(MessageType2.GetAssetForScriptOld.getValue())) {
            return StorageLocation.REPOSITORY;
        }
        if (msg.equals(MessageType2.RequestFullUpdate.getValue())) {
            return StorageLocation.DATABASE;
        }
        return StorageLocation.LOCAL;
    }
}
