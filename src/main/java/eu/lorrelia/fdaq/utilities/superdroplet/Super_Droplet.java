/*
 * Builds an ImageJ plugin window where dropped files and folders are passed, in batches, to a
 * user-selected macro from the plugins "Droplet Actions" folder. Choosing a macro parses its
 * header lines into an ExecutionBox, builds one settings control per input line, and restores
 * saved values keyed by the MD5 checksum of the macro's bytes. A drop reads those controls back in
 * the same order, builds option code, groups the dropped paths, and queues one Job per group. A
 * background thread started by the constructor takes jobs from the queue one at a time, runs the
 * macro, and colours the progress bar by the outcome. A macro can also push progress back through
 * the static instance registry.
 */
package eu.lorrelia.fdaq.utilities.superdroplet;

import com.wordpress.tips4java.layout.RelativeLayout;

import eu.lorrelia.fdaq.awtext.BrowseButton;
import eu.lorrelia.fdaq.awtext.NumericField;
import eu.lorrelia.fdaq.awtext.ProgressBar;
import eu.lorrelia.fdaq.awtext.PromptDialog;
import eu.lorrelia.fdaq.awtext.QuestionField;
import eu.lorrelia.fdaq.javaext.FutureString;
import eu.lorrelia.fdaq.utilities.superdroplet.parser.ExecutionBox;
import eu.lorrelia.fdaq.utilities.superdroplet.parser.ExecutionLine;

import ij.IJ;
import ij.WindowManager;
import ij.gui.GUI;
import ij.plugin.frame.PlugInFrame;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JSlider;

/**
 * Acts as its own drop target, background worker, button listener and macro-choice listener, so
 * all of the callbacks share the fields below without extra wiring.
 */
public class Super_Droplet
        extends PlugInFrame
        implements DropTargetListener, Runnable, ActionListener, ItemListener {

    // Folder containing the droplet action macros
    File actionPath;

    // The different components of the UI
    Label dndLabel = new Label();
    /**
     * Holds macro names without the ".ijm" extension; actionPerformed and itemStateChanged add the
     * extension back to find the file in actionPath.
     */
    Choice dndChoice = new Choice();
    Button dndEdit = new Button();
    Button dndAdd = new Button();
    ProgressBar dndProgressBar = new ProgressBar();
    /**
     * Rebuilt from scratch on every macro selection; it holds one row per settings line of the
     * chosen macro, stacked vertically.
     */
    Container settings = new Container();

    // Dynamic data that reflects the current settings
    ExecutionBox ebox = null;                   // Object representing the current macro
    /**
     * Null when the macro file could not be read or hashed; drop then saves the settings into a
     * throwaway store so they are not kept.
     */
    String checksum = null;                     // A checksum of the macro
    /**
     * Parent store whose children are named by macro checksum, so editing a macro's text gives it
     * a fresh set of saved values.
     */
    InMemoryPreferences preferences =
            new InMemoryPreferences();          // The current settings are stored here
    /**
     * Kept in step with the "C1", "C2", ... preference ids: one entry per non-message settings
     * line, so drop can number them the same way itemStateChanged did.
     */
    List<Component> components = new ArrayList<>();      // Components to parse to get user input

    // Word definitions
    String[] labelValues = {
            "Drag files to process ",
            "Drop here!",
            "Running %d/%d"
    };


    // Queue of the jobs
    BlockingQueue<Job> queue = new LinkedBlockingDeque<>();

    // List of instances to be able to access them from python
    public static List<Super_Droplet> instances = new ArrayList<>();
    /**
     * Shared counter, so UIDs start at 1 and are never reused within the running JVM.
     */
    public static int instanceMaxUID = 0;
    /**
     * Written into the progress callback that drop embeds in each macro, so progressFromOutside
     * can route updates to this window.
     */
    public final int instanceUID;

    public Super_Droplet() {
        super("Super Droplet");

        // Registration comes first, before any check that can end the constructor early.
        instances.add(this);
        // Pre-increment, so the first window gets UID 1.
        instanceUID = ++instanceMaxUID;

        // Check ImageJ version first
        actionPath = new File(IJ.getDirectory("plugins"), "Droplet Actions");
        // On an older ImageJ the constructor returns here, so no worker thread is started and no
        // window is built.
        if (IJ.versionLessThan("1.43i")) {
            IJ.error("Super droplet requires ImageJ 1.43i or above.");
            return;
        }

        // Make sure that the `actionPath` directory exists (or create it)
        if (Files.isSymbolicLink(actionPath.toPath())) {
            // A failure here only reports the problem; actionPath keeps pointing at the link
            // itself and the steps below still run on it.
            try {
                // resolveSibling resolves a relative link target against the link's parent folder,
                // while an absolute target replaces the path entirely.
                actionPath = actionPath.toPath().resolveSibling(Files.readSymbolicLink(actionPath.toPath())).toFile();
            } catch (IOException ignore) {
                IJ.error("Unable to read the symbolic link of the Droplet Action folder");
            }
        }
        // Only a missing folder gets seeded with the example macro; an existing folder with no
        // macros still fails the check below.
        if (!actionPath.exists()) {
            // The return value is ignored, so a failed creation shows up as the
            // FileNotFoundException caught below.
            actionPath.mkdirs();
            try (
                    PrintWriter writer = new PrintWriter(new File(actionPath, "Sequence projection.ijm"));
            ) {
                writer.println(exampleMacro());
            } catch (FileNotFoundException ex) {
                IJ.error("Unable to access the Droplet Action folder");
                return;
            }
        }
        // The extension match ignores case, so "Foo.IJM" is listed too.
        File[] macros = actionPath.listFiles(
                file -> file.getName().toLowerCase().endsWith(".ijm")
        );
        // Without at least one macro there is nothing to select, so the window is never shown.
        if (macros.length == 0) {
            IJ.error("The Droplet Action folder is empty");
            return;
        }
        // Items follow the order listFiles returns, which the platform does not guarantee to be
        // sorted.
        for (File file : macros) {
            String fileName = file.getName();
            // Drops the four characters of ".ijm"; "Sequence projection.ijm" becomes "Sequence
            // projection".
            String shortFileName = fileName
                    .substring(0, fileName.length()-4);
            // Adding to an empty Choice selects the first item, which initComponents then uses for
            // its first settings build.
            dndChoice.addItem(shortFileName);
        }

        // Start the thread for processing of the queue
        new Thread(this).start();

        // Initialize the GUI
        initComponents();
    }

    /**
     * Lays out three rows top to bottom (macro selector, settings, progress bar), registers this
     * object as drop target and window, and shows the frame.
     */
    private void initComponents() {
        // Label
        dndLabel.setText(labelValues[0]);

        // Edit button
        dndEdit.setLabel("...");
        // Both buttons share actionPerformed, which tells them apart by event source.
        dndEdit.addActionListener(this);

        // Add button
        dndAdd.setLabel("+");
        // The "+" button creates a new macro from defaultMacro and opens it for editing.
        dndAdd.addActionListener(this);

        // Choice component
        dndChoice.addItemListener(this);

        // Progress bar
        dndProgressBar.setBarBgColor(null);
        // Heights are pinned at 8 pixels so the vertical BoxLayout stretches the bar only
        // sideways.
        dndProgressBar.setMinimumSize(new Dimension(50, 8));
        // Integer.MAX_VALUE width lets the bar take the frame's full width.
        dndProgressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 8));

        // Container with the file list settings
        settings.setLayout(new BoxLayout(settings, BoxLayout.Y_AXIS));

        // Container with main component
        Container north = new Container();
        // FlowLayout keeps the label, choice and both buttons on one line at their preferred
        // sizes.
        north.setLayout(new FlowLayout());
        north.add(dndLabel);
        north.add(dndChoice);
        north.add(dndEdit);
        north.add(dndAdd);

        // Container with progress bar
        Container progressBarContainer = new Container() {
            // Fixed padding of 10 pixels on the left, right and bottom with none on top, so the
            // bar sits just under the settings.
            @Override
            public Insets getInsets() {
                return new Insets(0, 10, 10, 10);
            }
        };
        // BorderLayout CENTER makes the bar fill the padded area.
        progressBarContainer.setLayout(new BorderLayout());
        progressBarContainer.add(dndProgressBar, BorderLayout.CENTER);
        // Caps the row at 18 pixels (8 for the bar plus 10 bottom inset) so the frame's BoxLayout
        // does not give it spare height.
        progressBarContainer.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));

        // Layout
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Order of adds sets the top-to-bottom order under the Y_AXIS BoxLayout.
        add(north);
        add(settings);
        add(progressBarContainer);
        // This first pack sizes the frame before any settings exist; itemStateChanged packs again
        // after filling them.
        pack();

        // Display
        GUI.center(this);
        // Makes the whole frame accept drops, with this object receiving drag and drop callbacks.
        new DropTarget(this, this);
        // Registers the frame with ImageJ's window list.
        WindowManager.addWindow(this);
        // AWT sends no item event for a Choice's initial selection, so the next statement calls
        // itemStateChanged directly to parse the first macro and fill the settings.
        setVisible(true);

        // First time itemStateChanged
        itemStateChanged(new ItemEvent(dndChoice, dndChoice.getSelectedIndex(), dndChoice.getSelectedItem(), ItemEvent.SELECTED));
    }

    /**
     * Turns the dropped items plus the current settings into one or more queued jobs; the worker
     * thread in run does the actual processing.
     */
    @Override
    public void drop(DropTargetDropEvent e) {
        // ebox is only set by itemStateChanged; without it there is no macro to queue.
        if (ebox == null) {
            IJ.error("Please select a macro first");
            return;
        }

        // Accepted as a copy before reading the data; the outcome is reported with dropComplete at
        // the end.
        e.acceptDrop(DnDConstants.ACTION_COPY);

        // Only flavor and I/O failures are caught; they mark the drop as failed and queue nothing.
        try {
            Transferable tr = e.getTransferable();

            DataFlavor[] flavors = tr.getTransferDataFlavors();
            // Raw list because the file-list flavor's payload is cast without a type check.
            List selectedFiles = new ArrayList<>();

            // Flavors are read in the order the source offers them.
            for (DataFlavor flavor : flavors) {
                // A file-list flavor replaces anything gathered from text flavors earlier and ends
                // the scan.
                if (flavor.isFlavorJavaFileListType()) {
                    selectedFiles = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
                    break;
                } else if (flavor.isFlavorTextType()) {
                    // Each text flavor that yields a String adds one File from its trimmed
                    // content; its existence is checked later in buildFileLists.
                    Object data = tr.getTransferData(flavor);
                    if (data instanceof String strData) {
                        selectedFiles.add(new File(strData.trim()));
                    }
                }
            }

            // Update the user settings
            InMemoryPreferences prefs = checksum == null ? new InMemoryPreferences() : preferences.child(checksum);

            // Generate the options preceded by a function that lets the macro
            // report its progress to this droplet.
            String optionsCode = "" +
                    "function showProgressSD(__SD_p) {" +
                    "__SD_p = parseFloat(__SD_p); " +
                    "eval(\"python\",\n" +
                    "\"from eu.lorrelia.fdaq.utilities.superdroplet import Super_Droplet as SD; " +
                    "SD.progressFromOutside(" + instanceUID + ", \" + __SD_p + \")\"); }\n";
            // Starts a dialog that is never shown; the fields below only carry current values, in
            // control order, so a macro can read them back with Dialog.getCheckbox,
            // Dialog.getChoice and similar calls, as the example macro does.
            optionsCode += "_=Dialog.create('');";
            // Numbered exactly as in itemStateChanged, so "C1", "C2", ... refer to the same
            // controls there and here.
            int cpt = 0;
            // Iterates by position because components was filled in the order the macro's settings
            // lines appear.
            for (Object component : components) {
                cpt++;
                String prefId = "C" + cpt;
                // A Checkbox is either a plain checkbox or the first button of a radio group;
                // itemStateChanged adds only the first button of each group.
                if (component instanceof Checkbox cbox) {
                    if (cbox.getCheckboxGroup() == null) {
                        // The value is sent as a macro boolean literal rather than a quoted
                        // string.
                        optionsCode += "\nDialog.addCheckbox('', " + (cbox.getState() ? "true" : "false") + ");";
                        prefs.put(prefId, cbox.getState());
                    } else {
                        CheckboxGroup cgroup = cbox.getCheckboxGroup();
                        // With no selection a placeholder option is emitted so the macro's read
                        // order stays aligned, and no preference is stored.
                        if (cgroup.getSelectedCheckbox() == null) {
                            optionsCode += "\nDialog.addRadioButtonGroup('', newArray('_'), 1, 1, '');";
                        } else {
                            // Single quotes are escaped because the label is placed inside
                            // single-quoted macro strings.
                            String checkedLabel = cgroup.getSelectedCheckbox().getLabel().replace("'", "\\'");
                            // A one-item group containing just the selected label, also given as
                            // the default, lets the macro read the chosen label directly.
                            optionsCode += "\nDialog.addRadioButtonGroup('', newArray('" + checkedLabel + "'), 1, 1, '" + checkedLabel + "');";
                            prefs.put(prefId, cgroup.getSelectedCheckbox().getLabel());
                        }
                    }
                } else if (component instanceof Choice) {
                    // Only the chosen item is sent, as a one-item choice list.
                    String choiceValue = ((Choice) component).getSelectedItem();
                    optionsCode += "\nDialog.addChoice('', newArray('" + choiceValue.replace("'", "\\'") + "'));";
                    prefs.put(prefId, choiceValue);
                } else if (component instanceof Label) {
                    // The only Label in components is the path label of a "file" control, so this
                    // sends the chosen path.
                    String labelValue = ((Label) component).getText();
                    // Backslashes are doubled before quotes are escaped, so Windows paths survive
                    // as macro string literals.
                    optionsCode += "\nDialog.addString('', '" + labelValue.replace("\\", "\\\\").replace("'", "\\'") + "');";
                    prefs.put(prefId, labelValue);
                } else if (component instanceof NumericField) {
                    String numFieldValue = ((NumericField) component).getText();
                    // The text is sent quoted, exactly as typed.
                    optionsCode += "\nDialog.addNumber('', '" + numFieldValue.replace("'", "\\'") + "');";
                    try {
                        // Only parsable numbers are saved; anything else clears the stored value
                        // so the macro's default returns next time.
                        prefs.put(prefId, Double.parseDouble(numFieldValue));
                    } catch (NumberFormatException nfe) {
                        prefs.remove(prefId);
                    }
                } else if (component instanceof TextField) {
                    // Checked after NumericField, so a NumericField never reaches this branch even
                    // if it is a TextField.
                    String textFieldValue = ((TextField) component).getText();
                    // Same escaping as the path label: backslashes first, then single quotes.
                    optionsCode += "\nDialog.addString('', '" + textFieldValue.replace("\\", "\\\\").replace("'", "\\'") + "');";
                    prefs.put(prefId, textFieldValue);
                }
            }

            // Main loop for parsing and submitting the jobs
            HashMap<String, List<String>> filelists = buildFileLists(selectedFiles);
            // Group names are sorted so jobs are queued in a stable order; with grouping "none"
            // the zero-padded keys keep drop order.
            String[] filelistNames = new String[filelists.size()];
            filelists.keySet().toArray(filelistNames);
            Arrays.sort(filelistNames);
            for (String filelistName : filelistNames) {
                // Paths within a group are sorted too, so the macro receives them in name order
                // regardless of drop order.
                Object[] filepathObj = filelists.get(filelistName).toArray();
                Arrays.sort(filepathObj);
                // The macro gets all paths of one group as a single newline-separated argument.
                String arg = FutureString.join("\n", filepathObj);

                // Build the job
                Job job = new Job(ebox.getMacro(), optionsCode, arg);
                // Unbounded queue, so this never blocks the drag and drop thread; the worker in
                // run picks the job up.
                queue.add(job);
            }

            // Signals success even if no jobs were queued, for example when every dropped path was
            // filtered out.
            e.dropComplete(true);
        } catch (UnsupportedFlavorException | IOException exception) {
            e.dropComplete(false);
        }
    }

    /**
     * Expands, filters and groups dropped paths according to the macro's "group", "recursive" and
     * "type" options, returning group name mapped to absolute paths.
     */
    private HashMap<String, List<String>> buildFileLists(List<File> selectedFiles) {
        // Defaults apply when the macro does not declare the option: one job per file, no
        // recursion, files and folders both accepted.
        String group = "none";
        List<Object[]> groupV = ebox.getOptionValues("group");
        if (!groupV.isEmpty()) {
            // When an option appears more than once, the last occurrence wins.
            group = (String) groupV.get(groupV.size()-1)[0];
        }

        boolean recursive = false;
        List<Object[]> recursiveV = ebox.getOptionValues("recursive");
        if (!recursiveV.isEmpty()) {
            recursive = (Boolean) recursiveV.get(recursiveV.size()-1)[0];
        }

        String type = "both";
        List<Object[]> typeV = ebox.getOptionValues("type");
        if (!typeV.isEmpty()) {
            type = (String) typeV.get(typeV.size()-1)[0];
        }

        // Use recursive
        List<File> buffer = new ArrayList<>();
        // buffer serves as a work list; folders found during the walk are appended to it, so the
        // walk is breadth-first.
        buffer.addAll(selectedFiles);
        selectedFiles = new ArrayList<>();
        // An index is used instead of an iterator because the list grows while it is read.
        int step = 0;
        while (step < buffer.size()) {
            File file = buffer.get(step++);
            // Paths that do not exist, such as malformed text drops, are skipped here.
            if (!file.exists()) continue;

            // Folders themselves are kept in the result; the "type" filter below decides whether
            // they reach the macro.
            if (recursive && file.isDirectory()) {
                // listFiles can return null for an unreadable folder; an empty array is used
                // instead.
                buffer.addAll(Arrays.stream(Objects.requireNonNullElse(file.listFiles(), new File[0])).collect(Collectors.toList()));
            }
            selectedFiles.add(file);
        }

        // Filter the file type
        if ("file".equals(type)) {
            // "file" keeps regular files only, "folder" keeps directories only; any other value,
            // including "both", keeps everything.
            selectedFiles = selectedFiles.stream().filter(File::isFile).collect(Collectors.toList());
        } else if ("folder".equals(type)) {
            selectedFiles = selectedFiles.stream().filter(File::isDirectory).collect(Collectors.toList());
        }

        // Build the filelists
        HashMap<String, List<String>> out = new HashMap<>();
        // Any group value other than these three leaves the map empty, so drop queues no jobs.
        if ("none".equals(group)) {
            for (int i = 0; i < selectedFiles.size(); i++) {
                List<String> entry = new ArrayList<>();
                entry.add(selectedFiles.get(i).getAbsolutePath());
                // Zero-padded to nine digits so string sorting in drop matches numeric order:
                // "000000002" sorts before "000000010".
                out.put(String.format("%09d", i), entry);
            }
        } else if ("folder".equals(group)) {
            for (int i = 0; i < selectedFiles.size(); i++) {
                File file = selectedFiles.get(i);
                // Files sharing a parent folder are batched into one job.
                String parent = file.getParentFile().getAbsolutePath();
                // getOrDefault returns a new list for the first file of a folder; the put below
                // stores it so later files append to it.
                List<String> entry = out.getOrDefault(parent, new ArrayList<>());
                entry.add(file.getAbsolutePath());
                out.put(parent, entry);
            }
        } else if ("all".equals(group)) {
            // Everything goes into a single job under the fixed key "files".
            out.put(
                    "files",
                    selectedFiles.stream().map(File::getAbsolutePath).collect(Collectors.toList())
            );
        }
        return out;
    }

    /**
     * Drop action changes need no handling because the drop is always accepted as a copy.
     */
    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {}

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        // Shows the "Drop here!" prompt while the pointer is over the window.
        dndLabel.setText(labelValues[1]);
        // Accepting as a copy matches the action used in drop.
        dtde.acceptDrag(DnDConstants.ACTION_COPY);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        // Kept up to date on every move in case the label was changed by the worker thread.
        dndLabel.setText(labelValues[1]);
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        // Restores the idle prompt when the drag leaves without dropping.
        dndLabel.setText(labelValues[0]);
    }

    /**
     * Body of the worker thread started by the constructor; it runs jobs one at a time for the
     * life of the process.
     */
    @Override
    public void run() {
        // Counts jobs in the current run of back-to-back work; reset when the queue drains.
        int current = 0;
        // Never exits; InterruptedException only marks the current job as an error and the loop
        // continues.
        while (true) {
            // Reset for each job; the finally block always applies it to the bar.
            String progressState = "success";
            // take blocks until drop queues something, so the thread is idle without polling.
            try {
                // Take the first job
                Job job = queue.take();

                // We're running...
                setProgressState("running");

                // Display information
                current++;
                // Three queued jobs show "Running 1/3", then "2/3", then "3/3"; jobs added mid-run
                // raise the total.
                int ntotal = current + queue.size();
                // Label text is updated from this worker thread, not the AWT event thread.
                dndLabel.setText(String.format(labelValues[2], current, ntotal));

                // Run the macro
                String out = IJ.runMacroFile(job.getMacro().getCanonicalPath(), job.getArgument());

                // Terminate
                if (queue.isEmpty()) {
                    // Counter and label reset only when nothing is left, so back-to-back drops
                    // keep counting on.
                    current = 0;
                    // Restores the idle prompt.
                    dndLabel.setText(labelValues[0]);
                }

                // Report completion and the outcome of the macro
                setProgress(1.0F);
                // "[aborted]" is the value this code treats as a failed macro run.
                if ("[aborted]".equals(out)) {
                    progressState = "error";
                } else {
                    progressState = "success";
                }
            } catch (IOException | InterruptedException e) {
                // Errors here come from resolving the macro path or from the queue wait.
                progressState = "error";
                // A cancelled macro is marked red on the bar without showing an exception dialog.
                if (!"Macro canceled".equals(e.getMessage())) {
                    IJ.handleException(e);
                }
            } finally {
                // Fills the bar whatever the outcome, then colours it by state.
                setProgress(1.0F);
                setProgressState(progressState);
            }
        }
    }

    /**
     * Handles both buttons: "..." opens the selected macro in ImageJ's editor, "+" creates a new
     * macro file.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == dndEdit) {
            String macroChoice = dndChoice.getSelectedItem();
            // Rebuilds the file name from the choice item and actionPath, the reverse of what the
            // constructor did.
            IJ.run("Edit...", "open=[" + new File(actionPath, macroChoice+".ijm").getAbsolutePath() + "]");
        } else if (source == dndAdd) {
            // Current names are copied so the prompt can reject duplicates.
            String[] choiceItems = new String[dndChoice.getItemCount()];
            for (int i = 0; i < choiceItems.length; i++) {
                choiceItems[i] = dndChoice.getItem(i);
            }
            // The answer is accepted only if it matches no existing name ignoring case, so "test"
            // is refused when "Test" exists.
            PromptDialog dialog = new PromptDialog(this, new QuestionField(
                    "Name: ", "",
                    QuestionField.StringPredicateFactory.amongCaseInsensitive(choiceItems).negate()
            ));
            dialog.setTitle("New macro");
            dialog.setVisible(true);
            // Cancelling leaves the folder and the choice list unchanged.
            if (dialog.wasCancelled()) return;

            String name = ((QuestionField) dialog.getQuestion(0)).getAnswer();
            // The name is used as typed, with ".ijm" appended, inside actionPath.
            File newMacro = new File(actionPath, name + ".ijm");

            // Create the default macro
            try (
                    PrintWriter writer = new PrintWriter(newMacro)
            ) {
                // New macros start from the template that shows one example of every supported
                // setting.
                writer.println(defaultMacro());
            } catch (FileNotFoundException ex) {
                // A file that cannot be created stops here before the name is added to the choice
                // list.
                IJ.error("Unable to access the Droplet Action folder");
                return;
            }

            // The new name is added but not selected, so the settings panel still shows the
            // previous macro.
            dndChoice.addItem(name);
            // Opened for editing right away so the template can be changed.
            IJ.run("Edit...", "open=[" + newMacro.getAbsolutePath() + "]");
        }
    }

    /**
     * Runs on each new macro selection and once from initComponents; it parses the macro, loads
     * its saved values and rebuilds the settings panel and the components list.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Stop if the state change is deselection
        if (e.getStateChange() != ItemEvent.SELECTED) return;

        // Read selected value
        String macroChoice = (String) e.getItem();
        // actionPath plus the choice item and ".ijm" rebuilds the file name the constructor
        // stripped.
        File macroFile = new File(actionPath, macroChoice + ".ijm");

        // Parse the macro file
        ebox = new ExecutionBox(macroFile);

        // Set on both paths below, so it is never null when the controls read from it.
        InMemoryPreferences prefs;
        try {
            // Compute checksum
            byte[] macroFileBytes = Files.readAllBytes(Paths.get(macroFile.getAbsolutePath()));
            // Hashing the whole file means any edit to the macro, even in its body, starts it with
            // fresh settings.
            byte[] digest = MessageDigest.getInstance("MD5").digest(macroFileBytes);
            // Signum 1 makes the digest a positive number; hex printing drops leading zeros, so
            // the key can be shorter than 32 digits.
            checksum = new BigInteger(1,digest).toString(16);

            // Read settings of selected macro
            prefs = preferences.child(checksum);
        } catch (IOException | NoSuchAlgorithmException ex) {
            // With no checksum the controls fall back to the macro's own defaults and drop will
            // not keep new values.
            prefs = new InMemoryPreferences();
            // Cleared so drop does not write settings under the previous macro's key.
            checksum = null;
        }

        // Re-build the list of parameters
        settings.removeAll();
        // Cleared together with the panel so stale controls from the previous macro are never read
        // by drop.
        components.clear();

        // inputMargin indents checkboxes and radio groups 20 pixels on the left; other rows get 5
        // pixels.
        Insets margin = new Insets(5, 5, 5, 5);
        Insets inputMargin = new Insets(5, 20, 5, 5);
        // -1 marks "no row yet", so no gap is added above the first row.
        int marginTop = -1;
        int marginBottom = -1;
        // Must follow the numbering in drop: every non-message line gets the next "C" id, and each
        // such line adds exactly one entry to components.
        int cpt = 0;
        for (ExecutionLine variable: ebox.getExecutionLines()) {
            // Only lines of type 2 describe a settings control
            if (variable.getType() != 2) continue;

            // Count the inputs only, as drop() numbers their saved values
            if (!"message".equals(variable.getName())) cpt++;
            // A message reuses the previous id but stores nothing under it.
            String prefId = "C" + cpt;

            // Create container
            Container container = new Container();
            // Each case reads a fixed layout of values; the first value is always the label text.
            switch (variable.getName()) {
                case "checkbox": {
                    container.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));

                    // Values are label and default state; a saved state takes precedence over the
                    // default.
                    Checkbox cb = new Checkbox(variable.getStringValue(0), prefs.getBoolean(prefId, variable.getBoolValue(1)));
                    container.add(Box.createHorizontalStrut(inputMargin.left));
                    container.add(cb, 1F);
                    container.add(Box.createHorizontalStrut(inputMargin.right));

                    components.add(cb);

                    break;
                }
                case "choice": {
                    container.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));

                    Label lab = new Label(variable.getStringValue(0));
                    Choice choice = new Choice();
                    // Values after the label are the items; the saved selection is restored, else
                    // the first item is used.
                    for (int i = 1; i < variable.getNumValues(); i++) {
                        choice.addItem(variable.getStringValue(i));
                    }
                    choice.select(prefs.get(prefId, choice.getItem(0)));

                    container.add(Box.createHorizontalStrut(margin.left));
                    container.add(lab, 1F);
                    container.add(choice, 1F);
                    container.add(Box.createHorizontalStrut(margin.right));

                    components.add(choice);

                    break;
                }
                case "file": {
                    container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));

                    Label lab = new Label(variable.getStringValue(0));
                    Label fp = new Label(prefs.get(prefId, ""));
                    // An optional second value is passed to BrowseButton as its first argument;
                    // with only a label an empty string is passed.
                    BrowseButton button = new BrowseButton(variable.getNumValues() == 1 ? "" : variable.getStringValue(1), "Browse...");
                    // The browse result is shown in fp, which is the component drop reads.
                    button.addFileSelectionListener(l -> fp.setText(l.getFilepath()));

                    Container west = new Container();
                    west.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));
                    west.add(Box.createHorizontalStrut(margin.left));
                    west.add(lab, 1F);
                    west.add(Box.createHorizontalStrut(margin.right));

                    Container center = new Container();
                    center.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));
                    center.add(Box.createHorizontalStrut(margin.left));
                    center.add(fp, 1F);
                    center.add(button);
                    center.add(Box.createHorizontalStrut(margin.right));

                    container.add(west);
                    container.add(center);

                    // The path Label, not the button, is stored, so drop sees a Label for file
                    // controls.
                    components.add(fp);

                    break;
                }
                case "message": {
                    container.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));

                    Label msg = new Label(variable.getStringValue(0));
                    container.add(Box.createHorizontalStrut(margin.left));
                    container.add(msg, 1F);
                    container.add(Box.createHorizontalStrut(margin.right));

                    // Nothing is added to components, matching the skipped cpt increment.
                    break;
                }
                case "number": {
                    container.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));

                    // Only the five-value form (label, default, decimals, columns, unit) sets
                    // these; "'Try to read ' 314 0 3 pages" gives 0 decimals, 3 columns and the
                    // unit "pages". Other forms use 3 decimals, no column count and no unit.
                    int nDecimals = variable.getNumValues() == 5 ? variable.getIntValue(2) : 3;
                    int columns = variable.getNumValues() == 5 ? variable.getIntValue(3) : 0;
                    String unit = variable.getNumValues() == 5 ? variable.getStringValue(4) : null;

                    Label lab = new Label(variable.getStringValue(0));
                    NumericField nf = new NumericField(prefs.getDouble(prefId, variable.getDblValue(1)), nDecimals);
                    // With a column count the field keeps that width; with 0 it stretches to fill
                    // the row, as chosen below.
                    if (columns > 0) {
                        nf.setColumns(columns);
                    }

                    Container west = new Container();
                    west.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));
                    west.add(lab, 1f);

                    Container center = new Container();
                    center.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));

                    if (columns == 0) {
                        center.add(nf, 1f);
                    } else {
                        center.add(nf);
                    }
                    if (unit != null) {
                        center.add(new Label(unit));
                    }

                    container.add(Box.createHorizontalStrut(margin.left));
                    container.add(west, 1f);
                    container.add(center, 1f);
                    container.add(Box.createHorizontalStrut(margin.right));

                    components.add(nf);

                    break;
                }
                case "radio": {
                    container.setLayout(new GridLayout(2,1));

                    // Values are label, rows, columns, then one value per button; "'Handedness' 1
                    // 3 Left Ambi Right" gives one row of three buttons.
                    int nrows = variable.getIntValue(1);
                    int ncolumns = variable.getIntValue(2);

                    Label lab = new Label(variable.getStringValue(0));
                    CheckboxGroup cg = new CheckboxGroup();

                    Container north = new Container();
                    north.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));
                    north.add(Box.createHorizontalStrut(margin.left));
                    north.add(lab, 1F);
                    north.add(Box.createHorizontalStrut(margin.right));

                    Container center = new Container();
                    center.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));

                    Container radioContainer = new Container();
                    radioContainer.setLayout(new GridLayout(nrows, ncolumns, 5, 3));

                    // Saved value is the selected button's label, as stored by drop.
                    String prev = prefs.get(prefId, null);
                    // Buttons start at the fourth value, after label, rows and columns.
                    for (int i = 3; i < variable.getNumValues(); i++) {
                        String rlabel = variable.getStringValue(i);
                        // Selects the saved label if present, else the first button; a saved label
                        // no longer among the buttons leaves none selected.
                        Checkbox cb = new Checkbox(rlabel, (prev == null && i == 3) || (prev != null && prev.equals(rlabel)), cg);
                        radioContainer.add(cb);

                        // Only the first button is stored; drop reaches the whole group through
                        // it.
                        if (i == 3) {
                            components.add(cb);
                        }
                    }

                    center.add(Box.createHorizontalStrut(inputMargin.left));
                    center.add(radioContainer, 1f);
                    center.add(Box.createHorizontalStrut(inputMargin.right));

                    container.add(north);
                    container.add(center);

                    break;
                }
                case "slider": {
                    container.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));

                    // Values are label, minimum, maximum and default.
                    double min = variable.getDblValue(1);
                    double max = variable.getDblValue(2);
                    double value = prefs.getDouble(prefId, variable.getDblValue(3));

                    // Check validity of inputs
                    if (min > max) {
                        // Reversed bounds are swapped instead of rejected.
                        double tmp = min;
                        min = max;
                        max = tmp;
                    }
                    // An out-of-range saved or default value snaps to the midpoint: bounds 0 and
                    // 10 with value 15 give 5.
                    if (value < min || value > max) {
                        value = (min + max) / 2;
                    }

                    // Compute the current slider position, will be in [0, 1000]
                    int slVal = 0;
                    // Equal bounds would divide by zero, so the position stays 0.
                    if (min < max) {
                        // "'Age' 0 130 30" gives round(1000 × 30 / 130) = round(230.77) = 231.
                        slVal = (int) Math.round(1000 * (value-min) / (max-min));
                    }

                    Label lab = new Label(variable.getStringValue(0));
                    // Integer range 0 to 1000 gives the slider three decimal places of resolution
                    // across any numeric range.
                    JSlider slider = new JSlider(0, 1000, slVal);
                    NumericField nf = new NumericField(value, 3);
                    nf.setColumns(5);

                    // Slider listener to update the numeric input
                    double finalMin = min;
                    // Copies are needed because the lambdas below can only capture effectively
                    // final variables.
                    double finalMax = max;
                    // Maps the position back linearly: position 231 with bounds 0 and 130 shows
                    // 130 × 231 / 1000 = 30.03.
                    slider.addChangeListener(e1 ->
                            nf.setText("" + (finalMin + (finalMax - finalMin) * slider.getValue() / 1000.0)));

                    // Numeric input listener to update the slider value
                    nf.addTextListener(e1 -> {
                        // Text that does not parse leaves the slider where it was.
                        try {
                            double nfValue = Double.parseDouble(nf.getText());
                            int slVal1 = 0;
                            // Same mapping and zero-width guard as the initial position above.
                            if (finalMin < finalMax) {
                                slVal1 = (int) Math.round(1000 * (nfValue-finalMin) / (finalMax-finalMin));
                            }
                            slider.setValue(Math.round(slVal1 * 1000) / 1000);
                        } catch (NumberFormatException ignore) {}
                    });

                    container.add(Box.createHorizontalStrut(margin.left));
                    container.add(lab);
                    container.add(slider, 1f);
                    container.add(nf);
                    container.add(Box.createHorizontalStrut(margin.right));

                    // The numeric field, not the slider, is stored, so drop reads the value as a
                    // NumericField.
                    components.add(nf);

                    break;
                }
                case "string": {
                    container.setLayout(new RelativeLayout(RelativeLayout.X_AXIS));

                    Label lab = new Label(variable.getStringValue(0));
                    // Values are label and default text; saved text takes precedence.
                    TextField tf = new TextField(prefs.get(prefId, variable.getStringValue(1)));

                    container.add(Box.createHorizontalStrut(margin.left));
                    container.add(lab, 1f);
                    container.add(tf, 1F);
                    container.add(Box.createHorizontalStrut(margin.right));

                    components.add(tf);

                    break;
                }
            }

            // From the second row on, the gap is the larger of the previous row's bottom margin
            // and this row's top margin, 5 pixels with the fixed margins here.
            if (marginTop >= 0) {
                marginBottom = Math.max(marginTop, margin.top);
            }
            // Remembered for the gap above the next row.
            marginTop = margin.bottom;

            // Skips the gap for the first row, where marginBottom is still -1.
            if (marginBottom > 0) {
                settings.add(Box.createVerticalStrut(marginBottom));
            }
            // Every settings line gets a row, including lines whose name matches no case, which
            // leaves an empty container.
            settings.add(container);
        }
        // Extra space separates the last settings row from the progress bar.
        settings.add(Box.createVerticalStrut(10));

        // Pack the component
        pack();
    }

    /**
     * Seeds an empty actions folder with a working macro: it groups files by folder, recurses into
     * dropped folders, and reads its checkbox and two choices in the order they are declared.
     */
    private String exampleMacro() {
        String out = "";
        // Lines starting "//!" set file handling options read by buildFileLists; lines starting
        // "//?" declare settings controls.
        out += "//! group: folder\n";
        out += "//! type: file\n";
        out += "//! recursive: true\n";
        out += "//? checkbox: 'Set batch mode' true\n";
        out += "//? choice: 'Projection axis: ' 'X' 'Y' 'Z'\n";
        out += "//? choice: 'Projection type: ' 'Average Intensity' 'Max Intensity' 'Min Intensity' 'Sum Slices' 'Standard Deviation' 'Median'\n\n";
        // Splits the newline-joined path list built in drop back into an array.
        out += "files = split(getArgument(), \"\\n\");\n";
        out += "Array.sort(files);\n\n";
        // Dialog.getCheckbox and the Dialog.getChoice calls below read the values in declaration
        // order.
        out += "if (Dialog.getCheckbox()) {\n";
        out += "    setBatchMode(true);\n";
        out += "}\n\n";
        out += "axis = Dialog.getChoice();\n";
        out += "type = Dialog.getChoice();\n\n";
        out += "finalName = \"final\";\n";
        out += "for (f = 0; f<lengthOf(files); f++) {\n";
        out += "    open(files[f]);\n";
        out += "    refimg = getImageID();\n";
        out += "    if (axis == \"X\") {\n";
        out += "        run(\"Reslice [/]...\", \"output=1.000 start=Left\");\n";
        out += "        selectImage(refimg); close();\n";
        out += "        refimg = getImageID();\n";
        out += "    } else if (axis == \"Y\") {\n";
        out += "        run(\"Reslice [/]...\", \"output=1.000 start=Top\");\n";
        out += "        selectImage(refimg); close();\n";
        out += "        refimg = getImageID();\n";
        out += "    }\n\n";
        out += "    run(\"Z Project...\", \"projection=[\" + type + \"]\");\n";
        out += "    selectImage(refimg); close();\n\n";
        out += "    if (f == 0) {\n";
        out += "        finalName = getTitle();\n";
        out += "    } else {\n";
        out += "        run(\"Concatenate...\", \"open title=[\" + finalName + \"] image1=[\" + finalName + \"] image2=[\" + getTitle() + \"]\");\n";
        out += "    }\n";
        out += "}\n\n";
        out += "setBatchMode(\"exit & display\");";
        return out;
    }

    /**
     * Template for new macros with one example of every option and control type handled by
     * buildFileLists and itemStateChanged, each shown in the value layout those methods expect.
     */
    private String defaultMacro() {
        String out = "";
        out += "//  Group the files individually (none), by folder (folder) or all together (all)\n";
        out += "//! group: none\n\n";
        out += "//  Accept only files (file), folders (folder), or both (both)\n";
        out += "//! type: both\n\n";
        out += "//  If folders are dropped, explore the content recursively (true) or not (false)\n";
        out += "//! recursive: false\n\n";
        out += "//? checkbox: 'This is a checkbox' true\n";
        out += "//? choice: 'This is the question: ' 'To be' 'Not to be'\n";
        out += "//? file: 'Hamlet epub: '\n";
        out += "//? message: 'Short interval/intermission'\n";
        out += "//? number: 'Try to read ' 314 0 3 pages\n";
        out += "//? radio: 'Handedness' 1 3 Left Ambi Right\n";
        out += "//? slider: 'Age' 0 130 30\n";
        out += "//? string: 'Tell me your name: ' Link\n";
        return out;
    }

    /**
     * Entry point for the progress callback embedded in each macro; it finds the window by UID and
     * forwards the value.
     */
    public static void progressFromOutside(int uid, float p) {
        for (Super_Droplet sd : instances) {
            if (sd.instanceUID == uid) {
                sd.setProgress(p);
                break;
            }
        }
    }

    /**
     * Called from both the worker thread and macro callbacks; the value is passed to the bar
     * unchanged.
     */
    public void setProgress(float p) {
        dndProgressBar.setProgress(p);
    }

    /**
     * Colours the bar fill: green for "success", red for "error", blue for any other state such as
     * "running".
     */
    public void setProgressState(String state) {
        Color fcolor = new Color(0, 116, 217);
        if ("success".equals(state)) {
            fcolor = new Color(46, 204, 64);
        } else if ("error".equals(state)) {
            fcolor = new Color(255, 65, 54);
        }
        // Only the fill colour changes; the progress value is set separately through setProgress.
        dndProgressBar.setBarFgColor(fcolor);
    }
}
