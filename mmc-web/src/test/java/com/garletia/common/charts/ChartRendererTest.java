/*
 * Exercises the server-side chart renderers by decoding the PNG bytes they return and checking the
 * image size. It also checks their helper methods directly. Parameters are passed as string maps
 * like those the client's chart URLs carry.
 */
package com.garletia.common.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garletia.common.agent.stats.StatisticsService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChartRendererTest {

    @BeforeClass
    public static void headless() {
        // The property is set before any test runs, so that AWT can draw images without a display.
        System.setProperty("java.awt.headless", "true");
    }

    private static BufferedImage image(byte[] png) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    /**
     * Arguments come in key, value pairs, so ("xz", "120", "yz", "30") gives two entries.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    @Test
    public void sparklineIsDrawnAtTheRequestedSize() throws IOException {
        BufferedImage png = image(new SparklineChartRenderer().render(params("xz", "120", "yz", "30")));
        assertEquals(120, png.getWidth());
        assertEquals(30, png.getHeight());
    }

    @Test
    public void sparklineOfNoSizeGetsTheDefaultSize() throws IOException {
        // A width and height of 0 fall back to the renderer's default size.
        BufferedImage png = image(new SparklineChartRenderer().render(params("xz", "0", "yz", "0")));
        assertEquals(SparklineChartRenderer.DEFAULT_WIDTH, png.getWidth());
        assertEquals(SparklineChartRenderer.DEFAULT_HEIGHT, png.getHeight());
    }

    @Test
    public void graphOfAnUnknownChartTypeIsNotDrawn() throws IOException {
        // A graph with chart type "pie" gives no image, so render returns null.
        assertNull(new GraphChartRenderer().render(params("ct", "pie")));
    }

    @Test
    public void graphIsDrawnAtTheRequestedSizeWithAMemoryAxis() throws IOException {
        BufferedImage png = image(new GraphChartRenderer().render(
            params("xz", "300", "yz", "150", "yrtype", "memory", "ct", "line")));
        assertEquals(300, png.getWidth());
        assertEquals(150, png.getHeight());
    }

    @Test
    public void seriesOfAServerKeepOnlyTheLast30Points() {
        // The points have x from 0 to 39 and y equal to twice x. The series sorts by x and does
        // not allow duplicate x values.
        final XYSeries series = new XYSeries("processed", true, false);
        for (int i = 0; i < 40; i++) {
            series.add(i, i * 2);
        }
        SparklineChartRenderer renderer = new SparklineChartRenderer();
        // The stub returns the 40-point series for any statistic, so only the renderer's capping
        // is tested.
        renderer.setStatisticsService(new StatisticsService() {
            public Set<String> list() {
                return Collections.emptySet();
            }

            public DefaultTableXYDataset getDataset(String statistic, Map<String, String> aliases) {
                DefaultTableXYDataset dataset = new DefaultTableXYDataset();
                dataset.addSeries(series);
                return dataset;
            }

            public Map<String, Long> getRecentValues(List<String> statistics) {
                return Collections.emptyMap();
            }
        });

        DefaultTableXYDataset dataset = renderer.getDataset("flow", params("sp", "orders"));

        XYSeries capped = dataset.getSeries(0);
        // Keeping the last 30 of 40 points drops x 0 to 9, so the first kept x is 40 - 30 = 10 and
        // the last is 39.
        assertEquals(30, capped.getItemCount());
        assertEquals(10.0, capped.getX(0).doubleValue(), 0.0);
        assertEquals(39.0, capped.getX(29).doubleValue(), 0.0);
    }

    @Test
    public void requestParametersKeepTheirFirstValue() {
        Map<String, String[]> request = new HashMap<String, String[]>();
        request.put("p", new String[] {"memory", "ignored"});
        // An empty value array must still give an entry, mapped to the empty string.
        request.put("l", new String[0]);

        // Only the first of several values is kept, so "memory" rather than "ignored".
        Map<String, String> params = new SparklineChartRenderer().sanitizeHttpRequestMap(request);

        assertEquals("memory", params.get("p"));
        assertEquals("", params.get("l"));
    }

    @Test
    public void coloursAreHexWithAnOptionalHashAndFallBackWhenInvalid() {
        // A leading # is optional. Text that is not hex, or null, returns the given fallback.
        assertEquals(0xff0000, AbstractChartRenderer.toIntHex("#ff0000", -1));
        assertEquals(0x00ff00, AbstractChartRenderer.toIntHex("00ff00", -1));
        assertEquals(-1, AbstractChartRenderer.toIntHex("red", -1));
        assertEquals(7, AbstractChartRenderer.toIntHex(null, 7));
    }
}
