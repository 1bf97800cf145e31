/*
 * Writes a small media tree into a given folder: a byte file for each audio line and a PNG for
 * each image or album-art line. It then writes the index text itself as index.txt, which
 * DeviceMediaStore.install reads.
 */
package com.jalleza.gizmootlib;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/** A small media folder for DeviceMediaStore.install: 4 songs, one playlist, album art, 3 photos. */
final class MediaFolder {
    /**
     * Fields are separated by '|'. Album art gives its file path in the third field and the other
     * kinds in the second; playlist and comment lines make no file.
     */
    static final String INDEX = String.join("\n",
            "# kind|path|title|artist|album|genre|duration ms|mime  (see DeviceMediaStore)",
            "audio|music/blue/morning.mp3|Morning Light|Ann Blue|Blue Skies|Jazz|200000|audio/mpeg",
            "audio|music/blue/river.mp3|River Song|Ann Blue|Blue Skies|Jazz|185000|audio/mpeg",
            "audio|music/red/engine.mp3|Engine Room|The Reds|Red Album|Rock|150000|audio/mpeg",
            "audio|music/red/night.mp3|Night Drive|The Reds|Red Album|Rock|240000|audio/mpeg",
            "playlist|Road Trip|music/blue/river.mp3,music/red/night.mp3",
            "albumart|Blue Skies|music/blue/cover.png",
            "image|photos/beach/sea.png|Sea|Beach|1700000000000|image/png",
            "image|photos/beach/sand.png|Sand|Beach|1700000100000|image/png",
            "image|photos/city/tower.png|Tower|City|1700000200000|image/png", "");

    private MediaFolder() {
    }

    static File create(File dir) {
        try {
            int n = 0;
            for (String line : INDEX.split("\n")) {
                String[] f = line.split("\\|");
                // A line of two fields or fewer, such as the trailing empty one, maps to dir
                // itself and writes nothing.
                File file = new File(dir, f.length > 2 ? f[f[0].equals("albumart") ? 2 : 1] : "");
                if (line.startsWith("audio")) {
                    // n is the line's index in INDEX, so audio lines get 1 to 4. Morning Light at
                    // n = 1 has 12289 bytes, and the byte pattern also shifts with n, so no two
                    // songs match.
                    byte[] song = new byte[12 * 1024 + n];  // more than one 10 KB block of readMedia
                    for (int i = 0; i < song.length; i++) {
                        song[i] = (byte) (i * 31 + n);
                    }
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), song);
                } else if (line.startsWith("image") || line.startsWith("albumart")) {
                    BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                    Graphics g = image.getGraphics();
                    // The red part varies by line: Sea at n = 7 gets 40 × 7 = 280 mod 256 = 24.
                    g.setColor(new Color(40 * n % 256, 90, 160));
                    g.fillRect(0, 0, 64, 48);
                    file.getParentFile().mkdirs();
                    ImageIO.write(image, "png", file);
                }
                n++;
            }
            // The index is written whole here, so a caller wanting more entries appends to
            // index.txt after create returns.
            Files.write(new File(dir, "index.txt").toPath(), INDEX.getBytes(StandardCharsets.UTF_8));
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
