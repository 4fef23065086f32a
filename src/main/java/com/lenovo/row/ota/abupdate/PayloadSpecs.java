/*
 * Turns an A/B OTA zip into the PayloadSpec that points update_engine at the payload.bin stored
 * inside it. forNonStreaming opens the zip with ZipFile to check the entry's compression method,
 * take its size and collect the lines of payload_properties.txt. It then asks dataOffset for the
 * byte offset where the payload's data begins. dataOffset reads the zip's own records with
 * RandomAccessFile, because ZipFile exposes no offsets, and readIntLE and readShortLE decode the
 * little-endian fields of the zip format.
 */
package com.lenovo.row.ota.abupdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Builds the PayloadSpec that UpdateEngine.applyPayload needs from an A/B OTA zip.
 */
public class PayloadSpecs {
    private static final String PAYLOAD_BINARY_FILE_NAME = "payload.bin";
    private static final String PAYLOAD_PROPERTIES_FILE_NAME = "payload_properties.txt";
    /**
     * Fixed sizes in bytes of the zip local header, central directory header and end record, each
     * counted before its variable-length name, extra and comment fields.
     */
    private static final int LOCAL_FILE_HEADER_SIZE = 30;
    private static final int CENTRAL_DIRECTORY_HEADER_SIZE = 46;
    private static final int END_OF_CENTRAL_DIRECTORY_SIZE = 22;
    private static final int END_OF_CENTRAL_DIRECTORY_SIGNATURE = 0x06054b50;

    /**
     * The payload must be STORED (not compressed), so that update_engine reads it in place at its
     * offset in the file.
     */
    public PayloadSpec forNonStreaming(File packageFile) throws IOException {
        // -1 means no payload.bin was found; the check after the zip is closed turns it into an
        // IOException, so a package without a payload never yields a spec.
        long payloadOffset = -1;
        long payloadSize = 0;
        List<String> properties = new ArrayList<>();
        try (ZipFile zip = new ZipFile(packageFile)) {
            ZipEntry payload = zip.getEntry(PAYLOAD_BINARY_FILE_NAME);
            if (payload != null) {
                // Checked before any offset is computed, so a deflated payload fails here and no
                // offset is taken for data that can't be read in place.
                if (payload.getMethod() != ZipEntry.STORED) {
                    throw new IOException("Invalid compression method.");
                }
                payloadOffset = dataOffset(packageFile, PAYLOAD_BINARY_FILE_NAME);
                // For a STORED entry the compressed size equals the data length, so this is the
                // exact byte count update_engine reads from the offset.
                payloadSize = payload.getCompressedSize();
            }
            ZipEntry props = zip.getEntry(PAYLOAD_PROPERTIES_FILE_NAME);
            if (props != null) {
                // Lines are added as read, empty ones included; a package with no properties entry
                // leaves the list empty instead of failing.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(zip.getInputStream(props), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        properties.add(line);
                    }
                }
            }
        }
        if (payloadOffset == -1) {
            throw new IOException("Failed to find payload entry in the given package.");
        }
        return PayloadSpec.newBuilder()
                .url("file://" + packageFile.getAbsolutePath())
                .offset(payloadOffset)
                .size(payloadSize)
                .properties(properties)
                .build();
    }

    /**
     * java.util.zip keeps no offsets, so the entry's local header offset is read from the central
     * directory, and its data starts after that header, whose name and extra field lengths can
     * differ from the central directory's.
     */
    private static long dataOffset(File packageFile, String name) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(packageFile, "r")) {
            // The end record sits at least 22 bytes from the end of the file, and a zip comment of
            // up to 0xffff bytes may follow it, so the scan moves back one byte at a time at most
            // that far and never before byte 0.
            long eocd = raf.length() - END_OF_CENTRAL_DIRECTORY_SIZE;
            long lowest = Math.max(0, eocd - 0xffff);
            while (eocd >= lowest && readIntLE(raf, eocd) != END_OF_CENTRAL_DIRECTORY_SIGNATURE) {
                eocd--;
            }
            // The loop leaves eocd one below lowest only when no signature matched anywhere in the
            // range.
            if (eocd < lowest) {
                throw new IOException("No end of central directory");
            }
            // In the end record, offset 10 holds the total entry count and offset 16 holds the
            // start of the central directory; the start is widened so that values above 2^31 stay
            // positive.
            int count = readShortLE(raf, eocd + 10);
            long entry = Integer.toUnsignedLong(readIntLE(raf, eocd + 16));
            for (int i = 0; i < count; i++) {
                // Each central directory header has 46 fixed bytes, with the name, extra and
                // comment lengths at +28, +30 and +32; the name itself follows the fixed part.
                int nameLength = readShortLE(raf, entry + 28);
                int extraLength = readShortLE(raf, entry + 30);
                int commentLength = readShortLE(raf, entry + 32);
                byte[] entryName = new byte[nameLength];
                raf.seek(entry + CENTRAL_DIRECTORY_HEADER_SIZE);
                raf.readFully(entryName);
                // Names are compared exactly after decoding as UTF-8, and the first matching entry
                // wins.
                if (name.equals(new String(entryName, StandardCharsets.UTF_8))) {
                    // Offset 42 holds where the entry's local header starts. The local header's
                    // own name and extra lengths, at +26 and +28, set the data start. Example: a
                    // header at 0 with the 11-byte name payload.bin and no extra field gives 0 +
                    // 30 + 11 + 0 = 41.
                    long header = Integer.toUnsignedLong(readIntLE(raf, entry + 42));
                    return header + LOCAL_FILE_HEADER_SIZE + readShortLE(raf, header + 26) + readShortLE(raf, header + 28);
                }
                // Skips the fixed part and all three variable fields to reach the next header.
                entry += CENTRAL_DIRECTORY_HEADER_SIZE + nameLength + extraLength + commentLength;
            }
            throw new IOException("No central directory entry for " + name);
        }
    }

    /**
     * RandomAccessFile.readInt reads big-endian, so the bytes are reversed to get the zip's
     * little-endian value; the result is signed, which is why callers widen offsets with
     * Integer.toUnsignedLong.
     */
    private static int readIntLE(RandomAccessFile raf, long position) throws IOException {
        raf.seek(position);
        return Integer.reverseBytes(raf.readInt());
    }

    /**
     * Returned unsigned, so a stored 0xffff reads as 65535, not -1, and lengths and counts never
     * come out negative.
     */
    private static int readShortLE(RandomAccessFile raf, long position) throws IOException {
        raf.seek(position);
        return Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
    }
}
