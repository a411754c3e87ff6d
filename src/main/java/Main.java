/*
 * Reads a one-line JSON configuration, renders a word cloud image with the Kumo library, and
 * writes it as a PNG. `main` parses the first line of `word_cloud_data.txt` under `INPUT_PATH` and
 * turns its `type` into one of three renderers: `default`, `polarity` or `layered`. Before
 * dispatching, it builds colour palettes, a merged stop-word list, a font scalar, dimensions and
 * an output path. Each renderer configures a `FrequencyAnalyzer` the same way, loads word
 * frequencies from text files, sets up the cloud's shape and styling, then builds it and writes it
 * under `OUTPUT_PATH`. The two static path prefixes are the only state shared between methods.
 */
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.kennycason.kumo.CollisionMode;
import com.kennycason.kumo.LayeredWordCloud;
import com.kennycason.kumo.PolarBlendMode;
import com.kennycason.kumo.PolarWordCloud;
import com.kennycason.kumo.WordCloud;
import com.kennycason.kumo.WordFrequency;
import com.kennycason.kumo.bg.CircleBackground;
import com.kennycason.kumo.bg.PixelBoundryBackground;
import com.kennycason.kumo.bg.RectangleBackground;
import com.kennycason.kumo.font.FontWeight;
import com.kennycason.kumo.font.KumoFont;
import com.kennycason.kumo.font.scale.FontScalar;
import com.kennycason.kumo.font.scale.LinearFontScalar;
import com.kennycason.kumo.font.scale.SqrtFontScalar;
import com.kennycason.kumo.nlp.FrequencyAnalyzer;
import com.kennycason.kumo.nlp.filter.WordSizeFilter;
import com.kennycason.kumo.palette.ColorPalette;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;

public class Main {
    /**
     * Prefix for the config file, the default text file and the polarity or layered text sets;
     * image paths and stop-word file paths are used exactly as given in the JSON.
     */
    static String INPUT_PATH = "data/word_clouds/input_data/";
    /**
     * Prefixed to the configured or timestamp-based output file name in `main`.
     */
    static String OUTPUT_PATH = "data/word_clouds/output/";

    /**
     * Each whole line becomes one stop word, spaces included; reading stops once only whitespace
     * remains, because `hasNext` looks for a token while `nextLine` takes the full line.
     */
    private static Set<String> loadStopWords(String fileName) {
        try (final Scanner scanner = new Scanner(new File(fileName))) {
            final Set<String> excludedWords = new HashSet<>();

            while (scanner.hasNext()) {
                excludedWords.add(scanner.nextLine());
            }

            return excludedWords;
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            // A missing stop-word file only prints the error and contributes no words, so
            // rendering still goes ahead.
            return Collections.emptySet();
        }
    }

    /**
     * Each element must itself be an array whose first three entries are red, green and blue
     * integers; for example `[[255,0,0],[0,0,255]]` yields a two-colour red and blue palette, and
     * any extra entries are ignored.
     */
    private static ColorPalette parseColorJson(JsonArray colors) {
        ArrayList<Color> rawColors = new ArrayList<Color>();

        for (JsonValue jsonColor : colors) {
            JsonArray color = jsonColor.asArray();
            rawColors.add(new Color(color.get(0).asInt(), color.get(1).asInt(), color.get(2).asInt()));
        }

        // `toArray()` gives an `Object[]`, so `Arrays.copyOf` with `Color[].class` produces the
        // typed `Color` array the palette constructor takes.
        return new ColorPalette(Arrays.copyOf(rawColors.toArray(), rawColors.size(), Color[].class));
    }

    /**
     * Palettes keep the JSON order, so palette i pairs with text set i and image set i in the
     * layered renderer.
     */
    private static ColorPalette[] colorPalleteList(JsonArray allColors) {
        ColorPalette[] colorSets = new ColorPalette[allColors.size()];
        int i = 0;
        for (JsonValue colorList : allColors) {
            colorSets[i++] = parseColorJson(colorList.asArray());
        }

        return colorSets;
    }

    /**
     * Every element is expected to be a JSON string; `asString` on a non-string value throws
     * rather than converting it.
     */
    private static String[] parseStringJson(JsonArray jsonArray) {
        String[] res = new String[jsonArray.size()];
        int i = 0;

        for (JsonValue val : jsonArray) {
            res[i++] = val.asString();
        }

        return res;
    }

    /**
     * Returns `null` when the file is missing; `main` relies on this by catching the resulting
     * `NullPointerException`.
     */
    private static ArrayList<String> readFile(String fileLocation) {
        try (final Scanner scanner = new Scanner(new File(fileLocation))) {
            final ArrayList<String> lines = new ArrayList<>();

            while (scanner.hasNext()) {
                lines.add(scanner.nextLine());
            }

            return lines;
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * `background` is read only when `shape` is `image`; for the other shapes it may be null.
     */
    public static void defaultWordCloud(
            String shape,
            String input,
            String outputName,
            Dimension wordCloudDimension,
            ColorPalette colors,
            Integer numWordsToUse,
            Integer minWordLength,
            Integer maxWordLength,
            FontScalar font,
            List<String> excludedWords,
            String background
    ) throws IOException {
        final FrequencyAnalyzer frequencyAnalyzer = new FrequencyAnalyzer();
        // Words outside the configured length range are dropped, stop words are removed, and only
        // the `numWordsToUse` most frequent words are returned.
        frequencyAnalyzer.addFilter(new WordSizeFilter(minWordLength, maxWordLength));
        frequencyAnalyzer.setWordFrequenciesToReturn(numWordsToUse);
        frequencyAnalyzer.setStopWords(excludedWords);
        // `input` is a file path, and all filters above apply to the words read from it.
        final List<WordFrequency> wordFrequencies = frequencyAnalyzer.load(input);
        WordCloud wordCloud = null;

        // Rectangular clouds use cheaper bounding-box collision with no padding, while circular
        // and image clouds use pixel-perfect collision with 2 pixels of padding.
        if (shape.equals("rectangular")) {
            wordCloud = new WordCloud(wordCloudDimension, CollisionMode.RECTANGLE);
            wordCloud.setPadding(0);
            wordCloud.setBackground(new RectangleBackground(wordCloudDimension));
        } else if (shape.equals("circular")) {
            wordCloud = new WordCloud(wordCloudDimension, CollisionMode.PIXEL_PERFECT);
            wordCloud.setPadding(2);
            // The radius is half the width, so a 600 by 400 canvas gives a 300-pixel radius and
            // the height is not considered.
            wordCloud.setBackground(new CircleBackground(wordCloudDimension.width / 2));
        } else if (shape.equals("image")) {
            wordCloud = new WordCloud(wordCloudDimension, CollisionMode.PIXEL_PERFECT);
            wordCloud.setPadding(2);
            // `background` is the path of an image whose pixels define where words may be placed.
            wordCloud.setBackground(new PixelBoundryBackground(background));
        } else {
            System.out.println("Invalid Shape");
            // Exiting here keeps the null `wordCloud` from being reached by the setters below.
            System.exit(1);
        }

        wordCloud.setColorPalette(colors);
        wordCloud.setFontScalar(font);
        wordCloud.setKumoFont(new KumoFont("Calibre", FontWeight.BOLD));
        // Words must be laid out by `build` before `writeToFile` can render them to the image.
        wordCloud.build(wordFrequencies);
        wordCloud.writeToFile(outputName);
    }

    /**
     * Needs at least two entries in both `textSets` and `colors`; the first palette colours words
     * from the first text and the second palette colours the second.
     */
    public static void polarityWordCloud(
            String shape,
            String[] textSets,
            String outputName,
            Dimension wordCloudDimension,
            ColorPalette[] colors,
            Integer numWordsToUse,
            Integer minWordLength,
            Integer maxWordLength,
            FontScalar font,
            List<String> excludedWords,
            String background
    ) throws IOException {
        final FrequencyAnalyzer frequencyAnalyzer = new FrequencyAnalyzer();
        frequencyAnalyzer.addFilter(new WordSizeFilter(minWordLength, maxWordLength));
        frequencyAnalyzer.setWordFrequenciesToReturn(numWordsToUse);
        frequencyAnalyzer.setStopWords(excludedWords);
        // Both texts go through the same analyzer, so the length filter, stop words and word limit
        // apply to each text separately.
        final List<WordFrequency> wordFrequencies = frequencyAnalyzer.load(textSets[0]);
        final List<WordFrequency> wordFrequencies2 = frequencyAnalyzer.load(textSets[1]);

        PolarWordCloud wordCloud = null;

        if (shape.equals("rectangular")) {
            // Every shape uses pixel-perfect collision with `BLUR` blending; only the padding and
            // background change between shapes.
            wordCloud = new PolarWordCloud(wordCloudDimension, CollisionMode.PIXEL_PERFECT, PolarBlendMode.BLUR);
            wordCloud.setPadding(0);
            wordCloud.setBackground(new RectangleBackground(wordCloudDimension));
        } else if (shape.equals("circular")) {
            wordCloud = new PolarWordCloud(wordCloudDimension, CollisionMode.PIXEL_PERFECT, PolarBlendMode.BLUR);
            wordCloud.setPadding(2);
            wordCloud.setBackground(new CircleBackground(wordCloudDimension.width / 2));
        } else if (shape.equals("image")) {
            wordCloud = new PolarWordCloud(wordCloudDimension, CollisionMode.PIXEL_PERFECT, PolarBlendMode.BLUR);
            wordCloud.setPadding(2);
            wordCloud.setBackground(new PixelBoundryBackground(background));
        } else {
            System.out.println("Invalid shape");
            System.exit(1);
        }

        wordCloud.setColorPalette(colors[0]);
        wordCloud.setColorPalette2(colors[1]);
        wordCloud.setFontScalar(font);
        wordCloud.setKumoFont(new KumoFont("Calibre", FontWeight.BOLD));
        wordCloud.build(wordFrequencies, wordFrequencies2);
        wordCloud.writeToFile(outputName);
    }

    /**
     * Expects `imageSets`, `textSets` and `colorSets` to have equal lengths, which `main` checks;
     * layer i combines text i, image i and palette i.
     */
    public static void layeredWordCloud(
            String shape,
            String outputName,
            Dimension wordCloudDimension,
            Integer numWordsToUse,
            Integer minWordLength,
            Integer maxWordLength,
            FontScalar font,
            List<String> excludedWords,
            String[] imageSets,
            String[] textSets,
            ColorPalette[] colorSets
    ) throws IOException {
        final FrequencyAnalyzer frequencyAnalyzer = new FrequencyAnalyzer();
        frequencyAnalyzer.setWordFrequenciesToReturn(numWordsToUse);
        frequencyAnalyzer.addFilter(new WordSizeFilter(minWordLength, maxWordLength));
        frequencyAnalyzer.setStopWords(excludedWords);

        ArrayList<List<WordFrequency>> allWordFrequencies = new ArrayList<>();

        // Bounded by `imageSets.length`, which equals `textSets.length` once `main` has checked
        // the lengths, so every text set is loaded.
        for(int i = 0; i < imageSets.length; i++) {
            allWordFrequencies.add(frequencyAnalyzer.load(textSets[i]));
        }

        // One layer per text set, all sharing the same canvas dimensions.
        LayeredWordCloud layeredWordCloud = new LayeredWordCloud(textSets.length, wordCloudDimension, CollisionMode.PIXEL_PERFECT);

        for (int i = 0; i < textSets.length; i++) {
            layeredWordCloud.setPadding(i, 1);
            layeredWordCloud.setKumoFont(i, new KumoFont("Calibre", FontWeight.BOLD));
            // Each layer takes its shape from its own image, so different texts can fill different
            // regions of one picture.
            layeredWordCloud.setBackground(i, new PixelBoundryBackground(imageSets[i]));
            layeredWordCloud.setColorPalette(i, colorSets[i]);
            layeredWordCloud.setFontScalar(i, font);
        }

        // Every layer is fully configured before any layer is built.
        for (int i = 0; i < textSets.length; i++) {
            layeredWordCloud.build(i, allWordFrequencies.get(i));
        }

        layeredWordCloud.writeToFile(outputName);
    }

    public static void main(String[] args) {
        // Gives log4j a console appender so the logging from the libraries is printed instead of
        // being left unconfigured.
        BasicConfigurator.configure();
        JsonObject json = null;

        try {
            // Only the first line of the file is parsed, so the whole JSON object must sit on a
            // single line.
            json = Json.parse(readFile(INPUT_PATH + "word_cloud_data.txt").get(0)).asObject();
        } catch (NullPointerException nullPointer) {
            System.out.println(nullPointer.getMessage());
            System.exit(1);
        }

        // A `type` that matches none of the branches skips all the type-specific parsing and the
        // final dispatch, so no image is written.
        String type = json.getString("type", "default");
        String inputName = null;
        String[] textSets = null;
        String[] imageSets = null;
        ColorPalette colors = null;
        ColorPalette[] colorSets = null;

        if (type.equals("default")) {
            JsonArray tempColors = json.get("colors").asArray();
            ArrayList<Color> rawColors = new ArrayList<Color>();

            for (JsonValue jsonColor : tempColors) {
                JsonArray color = jsonColor.asArray();
                rawColors.add(new Color(color.get(0).asInt(), color.get(1).asInt(), color.get(2).asInt()));
            }

            colors = new ColorPalette(Arrays.copyOf(rawColors.toArray(), rawColors.size(), Color[].class));
            // The default text file `text.txt` is looked up under `INPUT_PATH`.
            inputName = INPUT_PATH + json.getString("input_name", "text.txt");
        } else if (type.equals("polarity")) {
            // Polarity mode always reads exactly two palettes, from the keys `color_set_1` and
            // `color_set_2`.
            String[] colorChoices = new String[]{"color_set_1", "color_set_2"};
            colorSets = new ColorPalette[colorChoices.length];

            for (int i = 0; i < colorChoices.length; i++) {
                String jsonColorKey = colorChoices[i];
                JsonArray tempColors = json.get(jsonColorKey).asArray();
                ArrayList<Color> rawColors = new ArrayList<Color>();

                for (JsonValue jsonColor : tempColors) {
                    JsonArray color = jsonColor.asArray();
                    rawColors.add(new Color(color.get(0).asInt(), color.get(1).asInt(), color.get(2).asInt()));
                }

                colorSets[i] = new ColorPalette(Arrays.copyOf(rawColors.toArray(), rawColors.size(), Color[].class));
            }
            // Either text set falls back to `text.txt`, so omitting both keys compares the file
            // with itself.
            textSets = new String[2];
            textSets[0] = INPUT_PATH + json.getString("text_set_1", "text.txt");
            textSets[1] = INPUT_PATH + json.getString("text_set_2", "text.txt");
        } else if (type.equals("layered")) {
            colorSets = colorPalleteList(json.get("color_sets").asArray());
            textSets = parseStringJson(json.get("text_sets").asArray());
            imageSets = parseStringJson(json.get("image_sets").asArray());

            // Only text paths receive the input prefix; image paths are used as written.
            for(int i = 0; i < textSets.length; i++) {
                textSets[i] = INPUT_PATH + textSets[i];
            }

            // For example, 3 colour sets, 3 texts and 2 images exit here, before any rendering
            // starts.
            if ((colorSets.length != textSets.length) || (colorSets.length != imageSets.length)) {
                System.out.println("colorSet, textSet and imageSet did not have matching lengths for layered word cloud");
                System.exit(1);
            }
        }

        // `dimensions` is read as `[width, height]` in pixels.
        JsonArray tempDimensions = json.get("dimensions").asArray();
        JsonArray tmpExcludedWords = json.get("excluded_words").asArray();

        List<String> excludedWords = new ArrayList<>();
        // Words from every listed stop-word file are merged into one list in file order.
        for (JsonValue file : tmpExcludedWords) {
            excludedWords.addAll(loadStopWords(file.asString()));
        }

        String fontType = json.getString("font_type", "linear");
        int minFontSize = json.getInt("min_font_size", 10);
        int maxFontSize = json.getInt("max_font_size", 40);
        // When `output_name` is absent, the name is the current local date-time text followed by
        // `.png`.
        String tmpOutputName = json.getString("output_name", LocalDateTime.now().toString() + ".png");

        // The literal name `TIME_OF_CREATION.png` is also replaced by a fresh timestamp.
        if (tmpOutputName.equals("TIME_OF_CREATION.png")) {
            tmpOutputName =  LocalDateTime.now().toString() + ".png";
        }

        // By default, words of 3 to 100 characters are kept and at most 999 words are used.
        int maxWordLength = json.getInt("max_word_length", 100);
        int minWordLength = json.getInt("min_word_length", 3);
        int numWordsToInclude = json.getInt("num_words_to_include", 999);
        String outputName = OUTPUT_PATH + tmpOutputName;
        // Only the `image` shape of the default and polarity renderers reads this path.
        String backgroundPath = json.getString("image_name", null);
        String shape = json.getString("shape", "circular");
        Dimension dimensions = new Dimension(tempDimensions.get(0).asInt(), tempDimensions.get(1).asInt());
        FontScalar fontScalar;

        // Any font type other than `square_root` is scaled linearly between the minimum and
        // maximum font sizes, 10 to 40 by default.
        if (fontType.equals("linear")) {
            fontScalar = new LinearFontScalar(minFontSize, maxFontSize);
        } else if (fontType.equals("square_root")) {
            fontScalar = new SqrtFontScalar(minFontSize, maxFontSize);
        } else {
            fontScalar = new LinearFontScalar(minFontSize, maxFontSize);
        }

        // An `IOException` from reading text or writing the image is printed, and the program then
        // ends normally.
        try {
            if (type.equals("default")) {
                defaultWordCloud(shape, inputName, outputName, dimensions, colors, numWordsToInclude, minWordLength, maxWordLength, fontScalar, excludedWords, backgroundPath);
            } else if (type.equals("polarity")) {
                polarityWordCloud(shape, textSets, outputName, dimensions, colorSets, numWordsToInclude, minWordLength, maxWordLength, fontScalar, excludedWords, backgroundPath);
            } else if (type.equals("layered")) {
                layeredWordCloud(shape, outputName, dimensions, numWordsToInclude, minWordLength, maxWordLength, fontScalar, excludedWords, imageSets, textSets, colorSets);
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }


}
