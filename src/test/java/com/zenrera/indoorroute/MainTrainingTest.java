/*
 * Trains a network with Main's -a option on generated samples and checks what it saves and logs.
 * Each of three labelled points gets a file named after the URL-encoded JSON point. The file holds
 * ten lines, each a JSON array of one record per monitor. Standard output is captured during the
 * run so the log can be searched afterwards.
 */
package com.zenrera.indoorroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTrainingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String[] MONITORS = {"127.0.0.2", "127.0.0.3", "127.0.0.4"};
    static final double[][] POINTS = {{0.1, 0.1}, {0.9, 0.1}, {0.5, 0.9}};

    /** Three labelled points, each heard loudest by its own monitor: -a trains, saves and checks each point. */
    @Test
    public void trainsSavesAndChecksEachPoint() throws Exception {
        File dir = tmp.getRoot();
        for (int p = 0; p < POINTS.length; p++) {
            String name = "{\"x\":" + POINTS[p][0] + ",\"y\":" + POINTS[p][1] + ",\"z\":1}";
            List<String> lines = new ArrayList<>();
            for (int s = 0; s < 10; s++) {
                StringBuilder line = new StringBuilder("[");
                for (int m = 0; m < MONITORS.length; m++) {
                    // The point's own monitor is 30 units louder. For example, s = 2 gives -45 + 2
                    // - 1 = -44 for the own monitor and -74 for the others, so the values always
                    // stay within one of -45 and -75.
                    double power = (m == p ? -45 : -75) + (s % 3) - 1;
                    line.append(m > 0 ? "," : "").append(new Record(MONITORS[m], "00:11:22:33:44:55", power, null,
                            1000 + s, s, "D").toJson());
                }
                lines.add(line.append("]").toString());
            }
            Files.write(new File(dir, URLEncoder.encode(name, "UTF-8")).toPath(), lines);
        }

        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Restoring the old stream in finally keeps later output visible even if main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            Main.main(new String[] {"-a", dir.getPath(), "-i", "2000"});
        } finally {
            System.setOut(out);
        }
        String log = captured.toString();

        // Only the saved model is a directory, because the sample files are plain files.
        File[] models = dir.listFiles(File::isDirectory);
        assertEquals(1, models.length);
        assertTrue(new File(models[0], "mlp.xml").isFile());
        assertTrue(new File(models[0], "inoutlabels.json").isFile());
        assertTrue(log, log.contains("ANN saved to " + models[0].getPath()));
        for (double[] point : POINTS) {
            // Each point must get all ten of its samples predicted right and none wrong.
            assertTrue(log, log.contains("Point {\"x\":" + point[0] + ",\"y\":" + point[1] + ",\"z\":1} has 10:0 of 10 predictions"));
        }
    }
}
