/*
 * Stand-in for the app's file hosts (CDN): the files of stubs/files plus files made at start or on
 * request: solid-colour PNG images (seed "images"), and zips of short silent WAV clips (voice
 * packs and call audio) named as the app's unzip code expects.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileStore {
    private final File dir;
    private final Map<String, byte[]> made = new ConcurrentHashMap<>();

    public FileStore(File dir, JsonNode images) throws IOException {
        this.dir = dir;
        for (Map.Entry<String, JsonNode> image : images.properties()) {
            made.put(image.getKey(), png(64, 36, Integer.parseInt(image.getValue().asText().substring(1), 16)));
        }
    }

    /** The bytes of a file, or null when there is none of that name. */
    public byte[] get(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) {
            return null;
        }
        byte[] bytes = made.get(name);
        File file = new File(dir, name);
        if (bytes == null && file.isFile()) {
            bytes = Files.readAllBytes(file.toPath());
        }
        return bytes;
    }

    /** Makes (once) a zip of silent clips with the given entry names. */
    public void zip(String name, List<String> entries) {
        if (made.containsKey(name)) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            for (int i = 0; i < entries.size(); i++) {
                zip.putNextEntry(new ZipEntry(entries.get(i)));
                zip.write(wav(50 + 10 * i));
                zip.closeEntry();
            }
            zip.close();
            made.put(name, out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A silent 8 kHz 8-bit mono WAV clip. */
    static byte[] wav(int millis) throws IOException {
        int samples = 8 * millis;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBytes("RIFF");
        data.writeInt(Integer.reverseBytes(36 + samples));
        data.writeBytes("WAVEfmt ");
        data.writeInt(Integer.reverseBytes(16));
        data.writeShort(Short.reverseBytes((short) 1)); // PCM
        data.writeShort(Short.reverseBytes((short) 1)); // mono
        data.writeInt(Integer.reverseBytes(8000));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 8));
        data.writeBytes("data");
        data.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            data.write(128); // 8-bit silence
        }
        return out.toByteArray();
    }

    /** A solid-colour RGB PNG image. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(pixels, new Deflater(9));
        for (int y = 0; y < height; y++) {
            deflate.write(0); // no filter
            for (int x = 0; x < width; x++) {
                deflate.write(rgb >> 16);
                deflate.write(rgb >> 8);
                deflate.write(rgb);
            }
        }
        deflate.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(out);
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        png.writeInt(data.length);
        png.writeBytes(type);
        png.write(data);
        png.writeInt((int) crc.getValue());
    }
}
