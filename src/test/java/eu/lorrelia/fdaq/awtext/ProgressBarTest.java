/*
 * Checks ProgressBar drawing by painting it on a 100 by 10 image and counting, from the left of
 * row 5, the pixels in the bar's foreground color. With no border, progress 0.5 draws 50 pixels at
 * once; with a 0.4 s smooth duration, a new target is reported at once but drawn gradually until
 * it fills the bar.
 */
package eu.lorrelia.fdaq.awtext;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgressBarTest {

    /** Width of the drawn progression, in pixels. */
    private static int drawn(ProgressBar bar) {
        BufferedImage image = new BufferedImage(100, 10, BufferedImage.TYPE_INT_RGB);
        bar.paint(image.getGraphics());
        int width = 0;
        while (width < 100 && image.getRGB(width, 5) == bar.getBarFgColor().getRGB()) width++;
        return width;
    }

    @Test
    void aNewValueGlidesToItsTarget() throws InterruptedException {
        ProgressBar bar = new ProgressBar();
        bar.setSize(100, 10);
        bar.setBorderWidth(0);
        bar.setProgress(0.5f);
        assertEquals(50, drawn(bar));

        bar.setSmoothDuration(0.4f);
        bar.setProgress(1f);
        assertEquals(1f, bar.getProgress());
        // Painting right after setProgress still shows the bar far from the 100-pixel target.
        assertTrue(drawn(bar) < 70);
        // 800 ms is twice the smooth duration, leaving slack before the full width is checked.
        Thread.sleep(800);
        assertEquals(100, drawn(bar));
    }
}
