/*
 * Reads a font file's name from the table tagged as its name table. readFontName checks the
 * leading signature, walks the table directory to that table, and loads the table whole. It then
 * scans the name records for the first one whose platform field is 1, whose name field is 4, and
 * whose text lies inside the table. Multi-byte fields are read big-endian, any IOException yields
 * null, and the finally block closes the file. The open file lives in a field, so one instance
 * must not read two fonts at the same time.
 */
package com.brinetia.mobileclient.ui.fontconfig;

import java.io.IOException;
import java.io.RandomAccessFile;

public class TtfNameReader {
    private RandomAccessFile file = null;

    public TtfNameReader()
    {}

    private int readByte() throws IOException {
        // Masks the byte to 0..255 so the shifts in the callers do not carry a sign.
        return file.read() & 0xff;
    }

    private int readInt16() throws IOException {
        // Example: bytes 0x01 then 0x02 give 0x0102, which is 258; results always fall in
        // 0..65535.
        int value = 0;
        value |= readByte() << 8;
        value |= readByte();
        return value;
    }

    private int readInt32() throws IOException {
        int value = 0;
        value |= readByte() << 24;
        value |= readByte() << 16;
        value |= readByte() << 8;
        value |= readByte();
        return value;
    }

    private void readFully(byte[] destination) throws IOException {
        // A short read throws, and readFontName turns that into a null result.
        if (file.read(destination) != destination.length){
            throw new IOException();
        }
    }

    private int readUInt16(byte[] data, int offset) {
        int value = 0;
        value |= ((data[offset]) & 0xff) << 8;
        value |= (data[offset+1]) & 0xff;

        return value;
    }

    public String readFontName(String fontPath) {
        try {
            file = new RandomAccessFile(fontPath, "r");

            int formatType = readInt32();
            if ((formatType != 0x74727565) && (formatType != 0x00010000)) {
                //only support true type font
                return null;
            }

            int numTables = readInt16();
            // These three values are read only to step past the rest of the 12-byte header, so the
            // loop starts at the first 16-byte table record.
            int searchRange = readInt16();
            int entrySelector = readInt16();
            int rangeShift = readInt16();

            for (int i=0; i<numTables; i++) {
                int tag = readInt32();
                // The checksum is read only to advance to the offset and length fields.
                int checkSum = readInt32();
                int offset = readInt32();
                int length = readInt32();

                //"name" table
                if (tag != 0x6E616D65) {
                    continue;
                }

                byte[] nameTable = new byte[length];

                file.seek(offset);
                readFully(nameTable);

                // The count sits at byte 2 of the name table and the string storage offset at byte
                // 4; 12-byte records follow from byte 6.
                int count = readUInt16(nameTable, 2);
                int stringOffset = readUInt16(nameTable, 4);

                for (int j=0; j<count; j++) {
                    // Example: record j = 2 starts at byte 30, so its platform is at 30, its name
                    // field at 36, its length at 38 and its offset at 40.
                    int entryOffset = j * 12 + 6;
                    int platformID = readUInt16(nameTable, entryOffset);
                    int nameID = readUInt16(nameTable, entryOffset + 6);

                    if ((nameID != 4) || (platformID != 1)) {
                        continue;
                    }

                    int len = readUInt16(nameTable, entryOffset + 8);
                    // A record's offset is relative to the string storage area, so the storage
                    // offset is added. For example, a storage offset of 54 and a record offset of
                    // 10 give byte 64.
                    int off = readUInt16(nameTable, entryOffset + 10) + stringOffset;

                    // A record whose string would run past the end of the table is skipped, and the
                    // next record is tried.
                    if ((off < 0) || (off + len > nameTable.length)) {
                        continue;
                    } else {
                        // The bytes are decoded with the platform default charset.
                        return (new String(nameTable, off, len));
                    }
                }
            }
        } catch (IOException e) {
            // ignore
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // ignore
                }
                file = null;
            }
        }

        return null;
    }

}
