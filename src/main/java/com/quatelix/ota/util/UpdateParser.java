/*
 * Finds where the payload.bin data starts inside an OTA zip, how long it is, and the lines of
 * payload_properties.txt. parse opens the archive with ZipFile to check that payload.bin is stored
 * and to read the properties. Only when the size is positive does it call payloadDataOffset. That
 * method reads the raw zip records directly, because ZipEntry does not report where an entry's
 * data begins in the file.
 */
package com.quatelix.ota.util;

import com.quatelix.ota.common.ParsedUpdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an A/B OTA package: where the data of the stored payload.bin entry lies in the file and
 * the lines of payload_properties.txt, as UpdateEngine.applyPayload takes them.
 */
public class UpdateParser {
    private static final String PAYLOAD_BIN_FILE = "payload.bin";
    private static final String PAYLOAD_PROPERTIES_FILE = "payload_properties.txt";

    private static final int LOCAL_HEADER_SIG = 0x04034b50;
    private static final int CENTRAL_HEADER_SIG = 0x02014b50;
    private static final int END_OF_CENTRAL_DIR_SIG = 0x06054b50;

    /**
     * Without payload.bin the result has offset -1 and size 0, without payload_properties.txt
     * null props; either makes it not valid. A compressed payload.bin cannot be applied in place
     * and throws IOException.
     */
    public static ParsedUpdate parse(File file) throws IOException {
        long size = 0;
        String[] props = null;
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry payload = zipFile.getEntry(PAYLOAD_BIN_FILE);
            if (payload != null) {
                if (payload.getMethod() != ZipEntry.STORED) {
                    throw new IOException(PAYLOAD_BIN_FILE + " is not stored");
                }
                // For a stored entry the compressed size equals the data length, so this is the
                // byte count to apply.
                size = payload.getCompressedSize();
            }
            ZipEntry properties = zipFile.getEntry(PAYLOAD_PROPERTIES_FILE);
            if (properties != null) {
                List<String> lines = new ArrayList<String>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        zipFile.getInputStream(properties), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                }
                props = lines.toArray(new String[0]);
            }
        }
        // An empty stored payload.bin also gives size 0, so the offset lookup is skipped and the
        // result is not valid.
        long offset = (size > 0) ? payloadDataOffset(file) : -1;
        return new ParsedUpdate(file, offset, size, props);
    }

    /**
     * Finds payload.bin in the central directory, then skips its local header (30 bytes plus the
     * local name and extra field) to where its data begins. Returns -1 when it is not listed.
     */
    private static long payloadDataOffset(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            // The end-of-central-directory record is 22 bytes plus a comment of at most 0xFFFF
            // bytes, so it lies within the last 65557 bytes; a shorter file is read whole.
            int tail = (int) Math.min(length, 22 + 0xFFFF);
            byte[] end = new byte[tail];
            raf.seek(length - tail);
            raf.readFully(end);
            ByteBuffer eb = ByteBuffer.wrap(end).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = -1;
            // Starts at the last position where a whole 22-byte record fits and takes the match
            // nearest the end.
            for (int i = tail - 22; i >= 0; i--) {
                if (eb.getInt(i) == END_OF_CENTRAL_DIR_SIG) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("end of central directory not found");
            }
            // Offsets 12 and 16 of that record hold the central directory's size and start; the
            // mask reads them as unsigned 32-bit values.
            long cdSize = eb.getInt(eocd + 12) & 0xFFFFFFFFL;
            long cdOffset = eb.getInt(eocd + 16) & 0xFFFFFFFFL;
            byte[] cd = new byte[(int) cdSize];
            raf.seek(cdOffset);
            raf.readFully(cd);
            ByteBuffer cb = ByteBuffer.wrap(cd).order(ByteOrder.LITTLE_ENDIAN);
            int p = 0;
            // Each central header is 46 fixed bytes followed by name, extra field and comment; the
            // walk ends at the first bytes without the header signature.
            while (p + 46 <= cd.length && cb.getInt(p) == CENTRAL_HEADER_SIG) {
                int nameLen = cb.getShort(p + 28) & 0xFFFF;
                int extraLen = cb.getShort(p + 30) & 0xFFFF;
                int commentLen = cb.getShort(p + 32) & 0xFFFF;
                // Offset 42 of a central header is the file position of the entry's local header.
                long localHeader = cb.getInt(p + 42) & 0xFFFFFFFFL;
                String name = new String(cd, p + 46, nameLen, StandardCharsets.UTF_8);
                if (PAYLOAD_BIN_FILE.equals(name)) {
                    byte[] header = new byte[30];
                    raf.seek(localHeader);
                    raf.readFully(header);
                    ByteBuffer hb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    if (hb.getInt(0) != LOCAL_HEADER_SIG) {
                        throw new IOException("bad local header of " + PAYLOAD_BIN_FILE);
                    }
                    // Uses the local header's own name length (offset 26) and extra length (offset
                    // 28), which need not match the central directory's. E.g. a local header at
                    // 100 with the 11-character name and no extra field gives data at 141.
                    return localHeader + 30 + (hb.getShort(26) & 0xFFFF) + (hb.getShort(28) & 0xFFFF);
                }
                // Moves past the fixed part and the three variable fields to the next header.
                p += 46 + nameLen + extraLen + commentLen;
            }
        }
        return -1;
    }
}
