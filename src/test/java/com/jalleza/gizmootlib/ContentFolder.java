/*
 * Fills a folder with the files the content server hands out in tests. It writes a pipe-separated
 * media list with one entry per kind, a one-line extra list, a playlist, and two RSS feeds built
 * from one template. It also writes a version file naming the minimum version, an ads file, small
 * media files whose contents are their own names, and two PNG images. All URLs point back at HOST,
 * so every entry resolves to another file in the same folder.
 */
package com.jalleza.gizmootlib;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/** A content folder for the content server: media lists, feeds, version and ads files (MediaLists formats). */
final class ContentFolder {
    static final String HOST = "http://127.0.0.1:8765/";
    /**
     * %1$s fills both item titles with the same prefix, so the two feeds differ only in episode
     * names, such as Episode One versus Extra One. The first enclosure is audio and the second is
     * video.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title>"
            + "<item><title>%1$s One</title><enclosure url=\"" + HOST + "ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>%1$s Two</title><enclosure url=\"" + HOST + "ep2.mp4\" type=\"video/mp4\"/></item>"
            + "</channel></rss>";

    private ContentFolder() {
    }

    /**
     * minimumVersion goes into version.txt as is. Tests pass 1.0 to run normally and 1.1 to reach
     * the exit screen.
     */
    static File create(File dir, String minimumVersion) {
        try {
            // The trailing empty string makes the joined text end with a newline. Radio Deux
            // points at none.png, which is never written, so its artwork fetch fails. News TV has
            // no artwork column at all.
            write(dir, "medialist.txt", String.join("\n",
                    "# kind|name|description|URL|MIME type|language|genre|artwork",
                    "radio|Radio One|Pop hits|" + HOST + "station.pls|audio/x-scpls|english|pop|" + HOST + "art.png",
                    "radio|Radio Deux|Les nouvelles|" + HOST + "deux.mp3|audio/mpeg|french|news|" + HOST + "none.png",
                    "tv|News TV|Live news|" + HOST + "clip.mp4|video/mp4|english|news",
                    "podcast|Weekly Talk|Talk|" + HOST + "feed.xml|application/rss+xml|english|news",
                    "webpage|Hello Page|A page|" + HOST + "page.html|text/html|english|pop", ""));
            write(dir, "extra_medialist.txt", "radio|Extra Radio|More|" + HOST + "stream.mp3|audio/mpeg|english|pop\n");
            // The File1 line ends in \r\n while the others end in \n, so the player's playlist
            // reading has to cope with both to reach stream.mp3.
            write(dir, "station.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + HOST + "stream.mp3\r\nTitle1=One\n");
            write(dir, "feed.xml", String.format(FEED, "Episode"));
            write(dir, "extra_feed.xml", String.format(FEED, "Extra"));
            write(dir, "version.txt", minimumVersion + "\n");
            write(dir, "ads.txt", "banner=" + HOST + "banner.png\ntarget=" + HOST + "ad.html\npage=" + HOST + "ad.html\n");
            for (String name : new String[] {"stream.mp3", "deux.mp3", "clip.mp4", "ep1.mp3", "ep2.mp4", "page.html", "ad.html"}) {
                write(dir, name, name);
            }
            // These sizes are what the tests look for as [image bitmap 40x40] for Radio One's
            // artwork and [image bitmap 320x50] for the ad banner.
            image(new File(dir, "art.png"), 40, 40);
            image(new File(dir, "banner.png"), 320, 50);
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void image(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(Color.ORANGE);
        image.getGraphics().fillRect(0, 0, width, height);
        ImageIO.write(image, "png", file);
    }
}
