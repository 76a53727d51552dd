/*
 * Drives the Cropper Assistant as a user would, in a hidden ImageJ host. Buttons are pressed by
 * calling their listeners, mouse clicks are dispatched to the image canvas, and modal dialogs are
 * found by polling the open windows. Any step that blocks on a dialog runs on its own thread while
 * the test thread answers the dialog, then joins that thread before asserting on the files written
 * or the montage pixels.
 */
package eu.lorrelia.fdaq.generate.cropperassistant;

import eu.lorrelia.fdaq.ImageJRunner;
import eu.lorrelia.fdaq.awtext.PromptDialog;

import ij.IJ;
import ij.ImagePlus;
import ij.Menus;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.gui.YesNoCancelDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Cropper_AssistantTest {

    /**
     * Runs before any test so that the ImageJ instance and the plugins.config commands exist.
     */
    @BeforeAll
    static void host() {
        ImageJRunner.host();
    }

    /**
     * Flattens the component tree depth first, each container before its children.
     */
    private static Stream<Component> components(Container container) {
        return Arrays.stream(container.getComponents())
            .flatMap(c -> c instanceof Container inner ? Stream.concat(Stream.of(c), components(inner)) : Stream.of(c));
    }

    /** Presses the button with that label, as a click does. */
    private static void press(Container container, String label) {
        // The listeners run on the calling thread, not on the AWT event queue, so press blocks for
        // as long as the action takes.
        Button button = (Button) components(container).filter(c -> c instanceof Button b && label.equals(b.getLabel())).findFirst().orElseThrow();
        for (var listener : button.getActionListeners()) listener.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
    }

    /**
     * Polls up to 100 times every 50 ms, about five seconds, for a visible window that passes the
     * test.
     */
    private static Window waitFor(Predicate<Window> shown) throws InterruptedException {
        for (int i = 0 ; i < 100 ; i++) {
            Optional<Window> window = Arrays.stream(Window.getWindows()).filter(w -> w.isVisible() && shown.test(w)).findFirst();
            if (window.isPresent()) return window.get();
            Thread.sleep(50);
        }
        throw new AssertionError("window not shown");
    }

    /** Moves the mouse to (x, y) of an image and presses it there. */
    private static void click(ImagePlus image, int x, int y) {
        Component canvas = image.getCanvas();
        // Move, press and release go to the same point, so the canvas sees a full click there.
        for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
            canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void regionsPlacedOnTheImageAreShownSelectedAndExported(@TempDir Path folder) throws Exception {
        ImagePlus image = IJ.createImage("cells", "8-bit black", 200, 160, 12);
        // Each slice holds its own number as its value, so a pixel read later tells which slice it
        // came from.
        for (int z = 1 ; z <= 12 ; z++) image.getStack().getProcessor(z).set(z);
        image.show();
        WindowManager.setTempCurrentImage(image);
        // Runs the plugin class that the command table lists for the menu command.
        IJ.runPlugIn((String) Menus.getCommands().get("Cropper Assistant"), "");
        Window tool = (Window) WindowManager.getFrame("Cropper Assistant");
        Montage montage = (Montage) WindowManager.getImage("Montage of Regions - cells");

        // two points: regions sorted by Z; the montage shows each at its own slice (Z projected)
        image.setSlice(6);
        // The point at slice 6 is placed first, yet the later assertions show it in the second
        // cell.
        image.setRoi(new PointRoi(40, 40));
        image.setSlice(4);
        image.setRoi(new PointRoi(132, 52));
        assertEquals(2, montage.getCellCount());
        // Value 4 in the first cell means the region placed on slice 4 comes first.
        assertEquals(4, montage.getStack().getProcessor(1).get(10, 10));
        assertEquals(6, montage.getStack().getProcessor(1).get(60, 10));
        Montage slices = (Montage) WindowManager.getImage("Region #0 - cells");
        // Each region spans 10 slices, matching the Depth of 10 in the exported row.
        assertEquals(10, slices.getCellCount());

        // clicking a region selects it, clicking it again disables it: it is not exported
        click(montage, 60, 10);
        click(montage, 60, 10);

        // Export blocks on modal dialogs, so it runs on another thread while this one answers
        // them.
        Thread export = new Thread(() -> press(tool, "Export"));
        export.start();
        press((Container) waitFor(w -> w instanceof PromptDialog), "Ok");
        // The file chooser sits inside a window, so the window is found first and the chooser
        // taken from its components.
        JFileChooser chooser = (JFileChooser) components((Container) waitFor(w -> components(w).anyMatch(c -> c instanceof JFileChooser)))
            .filter(c -> c instanceof JFileChooser).findFirst().orElseThrow();
        // The chooser is a Swing component, so it is changed on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(folder.toFile());
            chooser.approveSelection();
        });
        export.join(10000);
        // Only the region left enabled is written, with Z 3 for the point placed on slice 4.
        assertEquals(List.of("Region,X,Y,C,Z,T,Width,Height,Channels,Depth,Time", "1,132,52,0,3,0,50,50,1,10,1"),
            Files.readAllLines(folder.resolve("regions.csv")));
        assertTrue(Files.exists(folder.resolve("region1.tif")) && Files.exists(folder.resolve("montage.tif")));
        assertFalse(Files.exists(folder.resolve("region2.tif")));
        assertEquals(10, IJ.openImage(folder.resolve("region1.tif").toString()).getStackSize());

        // closing the image closes the tool and its windows
        image.close();
        SwingUtilities.invokeAndWait(() -> {}); // ImageJ tells its image listeners on the event queue
        assertNull(WindowManager.getFrame("Cropper Assistant"));
        assertFalse(montage.isVisible() || slices.isVisible());
    }

    @Test
    void regionsLoadFromACsvWithXAndYColumns(@TempDir Path folder) throws Exception {
        ImagePlus image = IJ.createImage("loaded", "8-bit black", 100, 100, 5);
        for (int z = 1 ; z <= 5 ; z++) image.getStack().getProcessor(z).set(10 * z);
        image.show();
        WindowManager.setTempCurrentImage(image);
        // Built directly so that loadCSVFile can be called on it.
        Cropper_Assistant tool = new Cropper_Assistant();
        Montage montage = (Montage) WindowManager.getImage("Montage of Regions - loaded");

        Path missing = Files.writeString(folder.resolve("missing.csv"), "X,Z\n10,1\n");
        // With errors redirected, the message is read through IJ.getErrorMessage instead of shown
        // in a dialog.
        IJ.redirectErrorMessages(true);
        tool.loadCSVFile(missing.toFile());
        assertEquals("The columns X and Y are mandatory, missing: Y", IJ.getErrorMessage());

        // columns in any case and order; a malformed row is skipped
        Path csv = Files.writeString(folder.resolve("points.csv"), "z,y,x\n1,20,30\n2,x,40\n3,60,70\n");
        // The row with "x" as its y is skipped, leaving two regions.
        tool.loadCSVFile(csv.toFile());
        assertEquals(2, montage.getCellCount());
        // One cell plus its border is the x offset of the second cell.
        int cell = montage.getCellDimensions().getWidth() + montage.getBorderSize();
        // Slices hold 10 times their number, so 40 is slice 4, reached from a z of 3 in the file.
        assertEquals(40, montage.getStack().getProcessor(1).get(cell + 1, 1));

        // loading with Replace: the one region left is in the first cell, the freed cell is blank
        Path one = Files.writeString(folder.resolve("one.csv"), "x,y,z\n50,50,4\n");
        // A second load asks whether to replace the regions, so it runs on another thread while
        // this one presses Replace.
        Thread load = new Thread(() -> tool.loadCSVFile(one.toFile()));
        load.start();
        press((Container) waitFor(w -> w instanceof YesNoCancelDialog), "Replace");
        load.join(10000);
        assertEquals(1, montage.getCellCount());
        assertEquals(50, montage.getStack().getProcessor(1).get(1, 1));
        // 0 in the second cell shows the cell freed by the replace is cleared.
        assertEquals(0, montage.getStack().getProcessor(1).get(cell + 1, 1));
        tool.close();
        image.close();
    }
}
