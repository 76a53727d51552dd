package eu.lorrelia.fdaq;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Menus;
import ij.WindowManager;
import ij.macro.Interpreter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a menu command of plugins.config as ImageJ runs it from a macro: the
 * class that the command names, with the macro options on a "Run$_" thread,
 * in batch mode, with errors redirected (read them with IJ.getErrorMessage()).
 */
public final class ImageJRunner {

    static {
        // The host starts on first use of the class, before run can be called.
        host();
    }

    /** Titles of the images that the last command showed. */
    public static final List<String> shown = new ArrayList<>();

    private ImageJRunner() {}

    /**
     * Starts the host without its window (tables such as "Results" need it)
     * and installs the commands of plugins.config, as ImageJ does for the jar.
     */
    public static void host() {
        // Returns at once once a host exists, so repeated calls start only one.
        if (IJ.getInstance() != null) return;
        new ImageJ(ImageJ.NO_SHOW);
        try (InputStream in = ImageJRunner.class.getResourceAsStream("/plugins.config")) {
            // Maps each quoted command to the class name after it, e.g. Plugins, "Do It",
            // a.b.C("x") maps "Do It" to a.b.C and drops the argument.
            Matcher entry = Pattern.compile("\"([^\"]+)\",\\s*([\\w.]+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (entry.find()) Menus.getCommands().put(entry.group(1), entry.group(2));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** @return the current image after the command, or null. */
    public static ImagePlus run(String command, ImagePlus image, String options) {
        Object className = Menus.getCommands().get(command);
        if (className == null) throw new IllegalArgumentException("No command " + command + " in plugins.config");
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        // The prefix makes ImageJ treat this thread as running a macro, so it reads the options
        // set below; the name is restored in finally.
        thread.setName("Run$_" + name);
        Interpreter.batchMode = true;
        Macro.setOptions(thread, options);
        WindowManager.setTempCurrentImage(image);
        IJ.redirectErrorMessages(true);
        // Counted first so shown lists only the images this command added.
        int before = Interpreter.getBatchModeImageCount();
        try {
            IJ.runPlugIn(command, (String) className, "");
            // Cleared only after the command returns; if it throws, shown keeps the titles of the
            // earlier command.
            shown.clear();
            int[] ids = Interpreter.getBatchModeImageIDs();
            for (int i = before ; i < ids.length ; i++) shown.add(WindowManager.getImage(ids[i]).getTitle());
            return WindowManager.getCurrentImage();
        } finally {
            // Reset even when the command throws, so the next run starts without stale options or
            // batch mode.
            Macro.setOptions(thread, null);
            thread.setName(name);
            Interpreter.batchMode = false;
        }
    }
}
