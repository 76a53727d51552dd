/*
 * Tests the Super Droplet window without a user. Before the tests, ImageJ is hosted and the
 * "Droplet Actions" folder under plugins is deleted, so the first window recreates it with an
 * example macro. open runs a menu command and takes the newest Super_Droplet instance. drop hands
 * a file list to the droplet as a drop event, and waitForLines polls a file that the dropped-on
 * macro appends to. The test writes a macro whose header declares grouping and inputs, edits those
 * inputs, drops a folder, and checks one output line per folder group. It then checks that
 * choosing the macro again restores the edited values.
 */
package eu.lorrelia.fdaq.utilities.superdroplet;

import eu.lorrelia.fdaq.ImageJRunner;
import eu.lorrelia.fdaq.awtext.NumericField;

import ij.IJ;
import ij.Menus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Point;
import java.awt.TextField;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Super_DropletTest {

    /**
     * Set once in host and shared by the test.
     */
    private static File actions;

    @BeforeAll
    static void host() throws IOException {
        ImageJRunner.host();
        actions = new File(IJ.getDirectory("plugins"), "Droplet Actions");
        // Files.walk lists each directory before its contents. Reverse order deletes children
        // first, so each directory is empty when it is deleted.
        if (actions.exists()) try (Stream<Path> files = Files.walk(actions.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static Super_Droplet open(String command) {
        // Looks up the class registered for the menu label and runs it with an empty argument.
        IJ.runPlugIn((String) Menus.getCommands().get(command), "");
        // The window just opened is taken as the last entry of instances.
        return Super_Droplet.instances.get(Super_Droplet.instances.size() - 1);
    }

    /** Hands the files to the droplet as AWT hands a drop. */
    private static void drop(Super_Droplet droplet, List<File> files) {
        // Offers only the Java file-list flavor and returns the list whatever flavor is asked.
        Transferable transferable = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
            public Object getTransferData(DataFlavor flavor) { return files; }
        };
        // acceptDrop and dropComplete do nothing and getTransferable returns the list. This lets
        // the event reach drop without a real drag.
        droplet.drop(new DropTargetDropEvent(droplet.getDropTarget().getDropTargetContext(), new Point(5, 5),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override public Transferable getTransferable() { return transferable; }
            @Override public void acceptDrop(int dropAction) {}
            @Override public void dropComplete(boolean success) {}
        });
    }

    private static List<String> waitForLines(Path file, int count) throws Exception {
        // Polls every 50 ms for up to 200 tries, about 10 s, until the file exists with at least
        // count lines. It then waits 300 ms more so late lines land, and returns whatever is
        // there.
        for (int i = 0 ; i < 200 && (!Files.exists(file) || Files.readAllLines(file).size() < count) ; i++) Thread.sleep(50);
        Thread.sleep(300);
        return Files.readAllLines(file);
    }

    @Test
    void droppedFilesRunTheChosenMacroGroupedAsItsHeaderSays(@TempDir Path data) throws Exception {
        // a missing folder is created with the example macro
        Super_Droplet example = open("Super Droplet On Top");
        assertTrue(new File(actions, "Sequence projection.ijm").exists());
        assertTrue(example.isAlwaysOnTop());
        // The test expects the example window to hold three components.
        assertEquals(3, example.components.size());
        example.close();

        Path out = data.resolve("out.txt");
        // The //! lines set options and the //? lines declare inputs. The message line is not an
        // input, so the checkbox, number, radio and string fields are components 0 to 3. The path
        // uses forward slashes so it reads the same inside the macro string, and "\\n" becomes \n
        // in the macro for split.
        Files.writeString(actions.toPath().resolve("Count.ijm"), """
                //! group: folder
                //! type: file
                //! recursive: true
                //? message: 'A message is no input'
                //? checkbox: 'Flag' true
                //? number: 'Scale' 2
                //? radio: 'Side' 1 2 Left Right
                //? string: 'Name' 'a b'
                files = split(getArgument(), "\\n");
                line = "" + files.length + "|" + File.getName(files[0]) + "|" + Dialog.getCheckbox() + "|" + Dialog.getNumber() + "|" + Dialog.getRadioButton() + "|" + Dialog.getString();
                File.append(line, "%s");
                """.formatted(out.toString().replace("\\", "/")));
        // one holds a.tif and b.tif; one/two holds c.tif.
        File one = Files.createDirectories(data.resolve("one")).toFile();
        File two = Files.createDirectories(data.resolve("one/two")).toFile();
        for (File file : new File[] { new File(one, "a.tif"), new File(one, "b.tif"), new File(two, "c.tif") }) file.createNewFile();

        Super_Droplet droplet = open("Super Droplet");
        droplet.dndChoice.select("Count");
        // Choice.select fires no item event, so the handler is called by hand to load the macro's
        // inputs.
        droplet.itemStateChanged(new ItemEvent(droplet.dndChoice, ItemEvent.ITEM_STATE_CHANGED, "Count", ItemEvent.SELECTED));
        ((Checkbox) droplet.components.get(0)).setState(false);
        ((NumericField) droplet.components.get(1)).setText("5");
        // The string field starts at the header default. A path with backslashes is then set to
        // check that it reaches the macro unchanged.
        assertEquals("a b", ((TextField) droplet.components.get(3)).getText());
        ((TextField) droplet.components.get(3)).setText("C:\\new\\data");

        // the folder one is explored: one job for the files of one, one for those of two
        drop(droplet, List.of(one));
        // The group for one comes first with its 2 files. The checkbox arrives as 0, the number as
        // 5.0, and the radio keeps Left.
        assertEquals(List.of("2|a.tif|0|5.0|Left|C:\\new\\data", "1|c.tif|0|5.0|Left|C:\\new\\data"), waitForLines(out, 2));
        assertEquals(new Color(46, 204, 64), droplet.dndProgressBar.getBarFgColor());

        // choosing the macro again restores the values last used with it
        droplet.itemStateChanged(new ItemEvent(droplet.dndChoice, ItemEvent.ITEM_STATE_CHANGED, "Count", ItemEvent.SELECTED));
        assertFalse(((Checkbox) droplet.components.get(0)).getState());
        // The trailing ".0" is stripped, so "5" and "5.0" both pass.
        assertEquals("5", ((NumericField) droplet.components.get(1)).getText().replaceAll("\\.0+$", ""));
        assertEquals("C:\\new\\data", ((TextField) droplet.components.get(3)).getText());
        droplet.close();
    }
}
