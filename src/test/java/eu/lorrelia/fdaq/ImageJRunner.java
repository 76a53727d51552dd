package eu.lorrelia.fdaq;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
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
        host();
    }

    private ImageJRunner() {}

    /** Starts the host, without its window: tables such as "Results" need it. */
    public static void host() {
        if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
    }

    /** Titles of the images that the last command showed. */
    public static final List<String> shown = new ArrayList<>();

    /** @return the current image after the command, or null. */
    public static ImagePlus run(String command, ImagePlus image, String options) {
        Matcher entry = Pattern.compile("\"" + Pattern.quote(command) + "\",\\s*([\\w.]+)(?:\\(\"([^\"]*)\"\\))?")
            .matcher(pluginsConfig());
        if (!entry.find()) throw new IllegalArgumentException("No command " + command + " in plugins.config");
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        thread.setName("Run$_" + name);
        Interpreter.batchMode = true;
        Macro.setOptions(thread, options);
        WindowManager.setTempCurrentImage(image);
        IJ.redirectErrorMessages(true);
        int before = Interpreter.getBatchModeImageCount();
        try {
            IJ.runPlugIn(command, entry.group(1), entry.group(2) == null ? "" : entry.group(2));
            shown.clear();
            int[] ids = Interpreter.getBatchModeImageIDs();
            for (int i = before ; i < ids.length ; i++) shown.add(WindowManager.getImage(ids[i]).getTitle());
            return WindowManager.getCurrentImage();
        } finally {
            Macro.setOptions(thread, null);
            thread.setName(name);
            Interpreter.batchMode = false;
        }
    }

    private static String pluginsConfig() {
        try (InputStream in = ImageJRunner.class.getResourceAsStream("/plugins.config")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
