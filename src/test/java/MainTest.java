/*
 * Exercises Main end to end: each test writes a JSON config named word_cloud_data.txt into a
 * temporary folder, runs Main.main in this JVM and checks the colours of the pixels in the out.png
 * it leaves there. Before every test the static Main.INPUT_PATH and OUTPUT_PATH are pointed at
 * that folder and two word lists are written, so run depends on pointMainAtFolder having run
 * first. The checks are coarse: each palette colour must appear somewhere, and areas that a mask
 * leaves transparent or a stop list empties must hold only RGB 0. Error handling is tested
 * separately in child JVMs, where the exit code and the printed message can be read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    /**
     * Nine distinct words whose counts run from four (cloud) through three (words) and two
     * (palette) down to one, so the input holds words of differing frequency.
     */
    private static final String TEXT = "cloud cloud cloud cloud words words words palette palette shape "
            + "colors image layer circle texts";

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so configs and
     * images never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;

    @Before
    public void pointMainAtFolder() throws IOException {
        dir = folder.getRoot();
        // Static fields outlive a single test, so they are reassigned before each one to the
        // current folder, each ending with a separator.
        Main.INPUT_PATH = dir.getPath() + "/";
        Main.OUTPUT_PATH = dir.getPath() + "/";
        write("text.txt", TEXT);
        write("other.txt", "polarity polarity polarity against against other");
    }

    private String write(String name, String content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Draws a mask, opaque in the given half and transparent in the other, as PixelBoundryBackground reads it. */
    private String mask(String name, int size, boolean leftHalf) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // For size 300 and leftHalf true this fills x 0 to 149, and for false x 150 to 299. The
        // other half stays fully transparent, because a new TYPE_INT_ARGB image starts with every
        // pixel zero.
        image.createGraphics().fillRect(leftHalf ? 0 : size / 2, 0, size / 2, size);
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private BufferedImage run(String config) throws IOException {
        write("word_cloud_data.txt", config);
        Main.main(new String[0]);
        // Each call overwrites word_cloud_data.txt and out.png, so a loop of runs sees only its
        // latest image. Every config here names out.png as output_name.
        return ImageIO.read(new File(dir, "out.png"));
    }

    private static Set<Integer> colours(BufferedImage image, int fromX, int toX) {
        Set<Integer> found = new HashSet<>();
        for (int x = fromX; x < toX; x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Masking off the alpha byte makes a transparent pixel and opaque black both count
                // as 0.
                found.add(image.getRGB(x, y) & 0xFFFFFF);
            }
        }
        return found;
    }

    private static void assertHolds(BufferedImage image, Color... palette) {
        Set<Integer> found = colours(image, 0, image.getWidth());
        for (Color colour : palette) {
            // getRGB carries alpha 0xFF, so it gets the same mask before the lookup; for example,
            // Color.BLUE becomes 0x0000FF, matching the config's [0,0,255].
            assertTrue("missing " + colour, found.contains(colour.getRGB() & 0xFFFFFF));
        }
    }

    @Test
    public void defaultCloudDrawsEachShapeInItsPalette() throws IOException {
        String left = mask("left.png", 300, true);
        BufferedImage image = null;
        // Each shape reuses one config apart from its shape field.
        for (String shape : new String[]{"rectangular", "circular", "image"}) {
            image = run("{\"type\":\"default\",\"colors\":[[0,0,255],[255,0,0]],\"input_name\":\"text.txt\","
                    + "\"dimensions\":[300,300],\"excluded_words\":[],\"shape\":\"" + shape + "\",\"image_name\":\"" + left + "\","
                    + "\"min_font_size\":14,\"max_font_size\":30,\"output_name\":\"out.png\"}");
            assertEquals(shape, 300, image.getWidth());
            assertEquals(shape, 300, image.getHeight());
            assertHolds(image, Color.BLUE, Color.RED);
        }
        // After the loop, image holds the last run, the image shape with the left mask. Columns
        // 150 to 299 lie outside the mask and must hold no colour but RGB 0.
        assertEquals(Collections.singleton(0), colours(image, 150, 300));
    }

    @Test
    public void polarityCloudDrawsBothPalettes() throws IOException {
        BufferedImage image = run("{\"type\":\"polarity\",\"color_set_1\":[[0,0,255]],\"color_set_2\":[[255,0,0]],"
                + "\"text_set_1\":\"text.txt\",\"text_set_2\":\"other.txt\",\"dimensions\":[300,300],\"excluded_words\":[],"
                + "\"shape\":\"rectangular\",\"output_name\":\"out.png\"}");
        assertEquals(300, image.getWidth());
        assertHolds(image, Color.BLUE, Color.RED);
    }

    @Test
    public void layeredCloudDrawsEachLayerInItsColour() throws IOException {
        BufferedImage image = run("{\"type\":\"layered\",\"color_sets\":[[[0,0,255]],[[255,0,0]]],"
                + "\"text_sets\":[\"text.txt\",\"other.txt\"],\"image_sets\":[\"" + mask("left.png", 300, true) + "\",\""
                + mask("right.png", 300, false) + "\"],\"dimensions\":[300,300],\"excluded_words\":[],\"output_name\":\"out.png\"}");
        assertEquals(300, image.getWidth());
        assertHolds(image, Color.BLUE, Color.RED);
    }

    @Test
    public void excludedWordsLeaveThemOut() throws IOException {
        // stop.txt lists each distinct word of TEXT once per line, with the HashSet dropping
        // repeats. All nine words are therefore excluded, and the output must contain no colour.
        String stopWords = write("stop.txt", String.join("\n", new HashSet<>(Arrays.asList(TEXT.split(" ")))));
        BufferedImage image = run("{\"type\":\"default\",\"colors\":[[0,0,255]],\"dimensions\":[200,200],"
                + "\"excluded_words\":[\"" + stopWords + "\"],\"shape\":\"rectangular\",\"output_name\":\"out.png\"}");
        assertEquals(Collections.singleton(0), colours(image, 0, image.getWidth()));
    }

    /** Starts Main in a child JVM, its working directory a new folder holding this config, and returns what it printed. */
    private String runAlone(String name, String config) throws IOException, InterruptedException {
        File root = new File(dir, name);
        new File(root, "data/word_clouds/input_data").mkdirs();
        write(name + "/data/word_clouds/input_data/text.txt", TEXT);
        if (config != null) {
            write(name + "/data/word_clouds/input_data/word_cloud_data.txt", config);
        }
        File output = new File(root, "output.txt");
        // A child JVM, started with this JVM's java binary and class path, is used because a
        // deliberate exit would end the test runner if Main ran in-process. Stderr is merged into
        // stdout so messages and stack traces land in one file.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "Main")
                .directory(root).redirectErrorStream(true).redirectOutput(output).start();
        int exitCode = process.waitFor();
        String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // An uncaught exception also ends a JVM with code 1, so the absence of "Exception" in the
        // output separates a handled stop from a crash.
        assertEquals(printed, 1, exitCode);
        assertFalse(printed, printed.contains("Exception"));
        return printed;
    }

    @Test
    public void badInputStopsWithExitCodeOne() throws Exception {
        String left = mask("left.png", 100, true);
        // Two colour sets and two text sets but only one image set, so the lengths disagree.
        assertTrue(runAlone("layered", "{\"type\":\"layered\",\"color_sets\":[[[0,0,255]],[[255,0,0]]],"
                + "\"text_sets\":[\"text.txt\",\"text.txt\"],\"image_sets\":[\"" + left + "\"],"
                + "\"dimensions\":[100,100],\"excluded_words\":[]}")
                .contains("colorSet, textSet and imageSet did not have matching lengths for layered word cloud"));
        // star is not one of the shapes the other tests use.
        assertTrue(runAlone("shape", "{\"type\":\"default\",\"colors\":[[0,0,255]],\"dimensions\":[100,100],"
                + "\"excluded_words\":[],\"shape\":\"star\"}").contains("Invalid Shape"));
        // With no config written, the message must at least name the missing file.
        assertTrue(runAlone("no config", null).contains("word_cloud_data.txt"));
    }
}
