/*
 * Tests ModuleHTMLBuilder end to end. Each test writes config and URL text into temporary files,
 * calls the builder's main method with those paths, and checks the HTML captured from standard
 * output. Most tests run the shared two-module course config and look for exact fragments,
 * including table rows built by row. The no-argument case runs in a separate JVM, because it is
 * expected to end with a nonzero exit status.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ModuleHTMLBuilderTest
 * Run the program on small config and YouTube URL files and check the page it prints
 */
public class ModuleHTMLBuilderTest {
    /**
     * The Variables topic has three Segment lines, which the tests expect as rows A, B and C. The
     * "nl" segment carries a materials block closed by its own "end", and the "nt" segment has
     * none. Minutes such as "8" print as 8.0, while 12.5 is kept.
     */
    static final String course = "CS 101\n"
            + "https://www.example.edu/cs101\n"
            + "Module Basics M1 Workbook1 Smith\n"
            + "Topic Variables Vars 3\n"
            + "Segment 9/7 12.5 end\n"
            + "Segment 9/9 8 nl\n"
            + "Notes.pdf Lecture notes\n"
            + "https://example.org/tutorial Java tutorial\n"
            + "end\n"
            + "Segment 9/11 10 nt end\n"
            + "end\n"
            + "Lab Hello Lab1 9/14\n"
            + "Hello.java Starter code\n"
            + "end\n"
            + "end\n"
            + "Module Loops M2 Workbook2 Jones\n"
            + "Topic For For 2\n"
            + "Segment 9/21 15 end\n"
            + "end\n"
            + "end\n";
    /**
     * Course URL, then module code M1, then topic short name Vars, which is the base the expected
     * lecture, transcript and material links are built on.
     */
    static final String path = "https://www.example.edu/cs101/M1/Vars";
    /**
     * Key for segment A of Variables in the URL file: host, course path, module code, topic short
     * name and lecture name, joined by colons.
     */
    static final String keyA = "www.example.edu:cs101:M1:Vars:LectureA";
    static final String slideDeckA = "<a href=\"" + path + "/LectureA/LectureA.html\">Lecture</a>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates a new uniquely named file that the TemporaryFolder rule deletes after the
     * test, and returns its path for use as a program argument.
     */
    String file(String text) throws Exception {
        File f = folder.newFile();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    /**
     * Standard error is swallowed so error text cannot mix with the page. Both streams are
     * restored in finally, so an exception from main does not leave later tests writing into the
     * buffer.
     */
    String run(String... args) {
        PrintStream stdout = System.out, stderr = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            ModuleHTMLBuilder.main(args);
        }
        finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return buffer.toString();
    }

    /**
     * Matches a row from the label cell through the closing tr, with the builder's exact
     * indentation. The minutes get a " m" suffix, so callers pass them as printed, e.g. "8.0".
     */
    String row(String label, String due, String minutes, String lecture, String transcript, String materials) {
        return "          <td>" + label + "</td>\n          <td>" + due + "</td>\n          <td>" + minutes
                + " m</td>\n          <td>" + lecture + "</td>\n          <td>" + transcript
                + "</td>\n          <td>" + materials + "</td>\n        </tr>\n";
    }

    @Test
    public void configBuildsPage() throws Exception {
        // Only the config is given, so the page uses the default stylesheet path with no "../"
        // prefix.
        String page = run(file(course));
        assertTrue(page.startsWith("<!doctype html>"));
        assertTrue(page.contains("<link rel=\"stylesheet\" href=\"css/foundation.css\" />"));
        assertTrue(page.contains("<h1>CS 101 Module List</h1>"));
        assertTrue(page.contains("<h2>Module: Basics</h2>"));
        assertTrue(page.contains("<td><h3>Variables(3)</h3></td>"));
        assertTrue(page.contains("<td><h3>Lab Hello</h3></td>"));
        // Lab links resolve under the module code and the lab short name, e.g. M1/Lab1/Spec.html.
        assertTrue(page.contains("<td><a href=\"https://www.example.edu/cs101/M1/Lab1/Spec.html\">Spec</a></td>"
                + "<td>9/14</td><td><a href=\"https://www.example.edu/cs101/M1/Lab1/Hello.java\">Starter code</a><br/></td>"));
        assertTrue(page.contains("<h2>Module: Loops</h2>"));
        // The second module's topic uses M2/For and restarts its lettering at A.
        assertTrue(page.contains("https://www.example.edu/cs101/M2/For/TranscriptA.html"));
        assertTrue(page.endsWith("<script>$(document).foundation();</script></body></html>\n"));
    }

    @Test
    public void youtubeURLsReplaceLectureLinks() throws Exception {
        // The B key names the "nl" segment, which has no lecture link to replace.
        String urls = file(keyA + " https://youtu.be/a1\nwww.example.edu:cs101:M1:Vars:LectureB https://youtu.be/b1\n");
        String page = run(file(course), urls);
        assertTrue(page.contains("<td><a href=\"https://youtu.be/a1\">Lecture</a></td>"));
        assertFalse(page.contains(slideDeckA));
        // an "nl" segment keeps no lecture link even when its key is listed
        assertFalse(page.contains("https://youtu.be/b1"));
        // a lecture whose key is not listed keeps its slide deck
        assertTrue(page.contains(path + "/LectureC/LectureC.html"));
    }

    @Test
    public void depthPrefixesFoundationLinks() throws Exception {
        // "missing.txt" does not exist as a URL file, yet a page is still printed and the slide
        // deck stays. A depth of 2 prefixes every Foundation asset with "../../".
        String page = run(file(course), "missing.txt", "2");
        assertTrue(page.contains("<link rel=\"stylesheet\" href=\"../../css/foundation.css\" />"));
        assertTrue(page.contains("<script src=\"../../js/vendor/modernizr.js\"></script>"));
        assertTrue(page.contains("<script src=\"../../js/vendor/jquery.js\"></script>"));
        assertTrue(page.contains("<script src=\"../../js/foundation.min.js\"></script>"));
        assertTrue(page.contains(slideDeckA));
    }

    @Test
    public void unreadableOrMalformedConfigPrintsErrorAndNoPage() throws Exception {
        String page = run(new File(folder.getRoot(), "missing.txt").getPath());
        assertTrue(page.startsWith("Error processing files: "));
        assertFalse(page.contains("<html"));
        // a parse failure after a whole module was read still prints no HTML
        page = run(file(course.replace("Topic For For 2", "Topic For For two")));
        assertTrue(page.startsWith("Error processing files: "));
        assertFalse(page.contains("<html"));
    }

    @Test
    public void noArgumentPrintsUsageAndExits() throws Exception {
        // Finds the directory or jar holding the compiled class, so the child JVM from the same
        // java.home can load it.
        String classes = Paths.get(ModuleHTMLBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classes, "ModuleHTMLBuilder").start();
        // Both pipes are drained before waitFor, so a full pipe cannot block the child.
        String err = new String(process.getErrorStream().readAllBytes());
        assertTrue(err.startsWith("Usage: java ModuleHTMLBuilder <Config> [YouTubeURLs] [FoundationLevelAwayFromRoot]"));
        assertEquals("", new String(process.getInputStream().readAllBytes()));
        assertTrue(process.waitFor() != 0);
    }

    @Test
    public void segmentFlagsAndLetters() throws Exception {
        String page = run(file(course));
        String transcript = "<a href=\"" + path + "/Transcript%s.html\">Transcript</a>";
        assertTrue(page.contains(row("Basics:Variables:A", "9/7", "12.5", slideDeckA,
                String.format(transcript, "A"), "None")));
        assertTrue(page.contains(row("Basics:Variables:B", "9/9", "8.0", "None",
                String.format(transcript, "B"), "<a href=\"" + path + "/Notes.pdf\">Lecture notes</a><br/>"
                + "<a href=\"https://example.org/tutorial\">Java tutorial</a><br/>")));
        assertTrue(page.contains(row("Basics:Variables:C", "9/11", "10.0",
                "<a href=\"" + path + "/LectureC/LectureC.html\">Lecture</a>", "None", "None")));
        // letters start again at A in each topic
        assertTrue(page.contains("<td>Loops:For:A</td>"));
    }

    @Test
    public void oddURLFileLeavesLectureLinks() throws Exception {
        // A URL line with a third token is not used, so lecture A keeps its slide deck and no
        // YouTube link appears.
        String page = run(file(course), file(keyA + " https://youtu.be/a1 stray\n"));
        assertTrue(page.contains(slideDeckA));
        assertFalse(page.contains("youtu.be"));
    }
}
