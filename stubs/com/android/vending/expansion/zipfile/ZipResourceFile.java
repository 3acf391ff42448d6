// Stand-in for the APK expansion zip library's ZipResourceFile. It reads a zip's central directory
// itself, so that each entry knows where its bytes lie in the file, and reads entries through
// java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final int CENTRAL_DIRECTORY_ENTRY = 0x02014b50;

    private final String zipFileName;
    private final LinkedHashMap<String, ZipEntryRO> entries = new LinkedHashMap<>();

    /** One entry of the zip. */
    public static class ZipEntryRO {
        public final String mZipFileName;
        public final String mFileName;
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        final int mMethod;
        final long mOffset;

        ZipEntryRO(String zipFileName, String name, long crc, long compressedLength, long uncompressedLength,
                int method, long offset) {
            this.mZipFileName = zipFileName;
            this.mFileName = name;
            this.mCRC32 = crc;
            this.mCompressedLength = compressedLength;
            this.mUncompressedLength = uncompressedLength;
            this.mMethod = method;
            this.mOffset = offset;
        }

        /** The zip file this entry belongs to. */
        public String getZipFileName() {
            return mZipFileName;
        }
    }

    /**
     * Reads a single file in this stub; the library can also merge a patch file into the same
     * entries through addPatchFile.
     */
    public ZipResourceFile(String zipFileName) throws IOException {
        this.zipFileName = zipFileName;
        try (RandomAccessFile file = new RandomAccessFile(zipFileName, "r")) {
            ByteBuffer end = findEndOfCentralDirectory(file);
            int count = end.getShort(10) & 0xffff;
            long directorySize = end.getInt(12) & 0xffffffffL;
            long directoryOffset = end.getInt(16) & 0xffffffffL;
            ByteBuffer directory = read(file, directoryOffset, (int) directorySize);
            int at = 0;
            for (int n = 0; n < count; n++) {
                if (directory.getInt(at) != CENTRAL_DIRECTORY_ENTRY) {
                    throw new IOException("Broken central directory in " + zipFileName);
                }
                int method = directory.getShort(at + 10) & 0xffff;
                long crc = directory.getInt(at + 16) & 0xffffffffL;
                long compressed = directory.getInt(at + 20) & 0xffffffffL;
                long uncompressed = directory.getInt(at + 24) & 0xffffffffL;
                int nameLength = directory.getShort(at + 28) & 0xffff;
                int extraLength = directory.getShort(at + 30) & 0xffff;
                int commentLength = directory.getShort(at + 32) & 0xffff;
                long localHeader = directory.getInt(at + 42) & 0xffffffffL;
                byte[] name = new byte[nameLength];
                directory.position(at + 46);
                directory.get(name);
                ByteBuffer local = read(file, localHeader, 30);
                long dataOffset = localHeader + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                String entryName = new String(name, "UTF-8");
                entries.put(entryName, new ZipEntryRO(zipFileName, entryName, crc, compressed, uncompressed, method, dataOffset));
                at += 46 + nameLength + extraLength + commentLength;
            }
        }
    }

    /** All entries, in the order of the central directory. */
    public ZipEntryRO[] getAllEntries() {
        return entries.values().toArray(new ZipEntryRO[0]);
    }

    ZipEntryRO entry(String name) {
        return entries.get(name);
    }

    /** The entry's uncompressed bytes. */
    public InputStream getInputStream(String entryName) throws IOException {
        ZipFile zip = new ZipFile(zipFileName);
        java.util.zip.ZipEntry entry = zip.getEntry(entryName);
        // A missing entry throws IOException in this stub, where the library's getInputStream
        // gives null.
        if (entry == null) {
            zip.close();
            throw new IOException("No entry " + entryName + " in " + zipFileName);
        }
        InputStream in = zip.getInputStream(entry);
        return new java.io.FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                super.close();
                zip.close();
            }
        };
    }

    private static ByteBuffer findEndOfCentralDirectory(RandomAccessFile file) throws IOException {
        long length = file.length();
        int tail = (int) Math.min(length, 65535 + 22);
        ByteBuffer buffer = read(file, length - tail, tail);
        for (int at = tail - 22; at >= 0; at--) {
            if (buffer.getInt(at) == END_OF_CENTRAL_DIRECTORY) {
                buffer.position(at);
                return buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        throw new IOException("Not a zip file");
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
