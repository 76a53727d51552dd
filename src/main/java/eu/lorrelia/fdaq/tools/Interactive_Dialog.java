package eu.lorrelia.fdaq.tools;

import eu.lorrelia.fdaq.awtext.ProgressBar;
import eu.lorrelia.fdaq.utilities.LabelOrMultiLineLabel;

import ij.IJ;
import ij.Macro;
import ij.gui.GenericDialog;
import ij.macro.Interpreter;
import ij.plugin.PlugIn;
import ij.plugin.frame.Editor;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * ImageJ plugin driven by macro options. Each command is one run call, and any state that outlives
 * the call lives in the static instances list.
 */
public class Interactive_Dialog implements PlugIn {

    public static final String HELP = """
            Synopsis
            ########
            
            Interactive are intended to be used in a ImageJ Macro only. They offer a convenient
            way to display an interactive dialog while the macro continues to run.
            
            Any missing mandatory parameters will result in nothing happening.
            
            Create a dialog
            ###############
            
            Use the command `create`:
            
            run("Interactive Dialog", "command=create name=foo title=bar");
            
            This command will create a dialog with internal name `foo`, and a title `bar`.
            To refer to the dialog in subsequent calls, you must provide the name of the
            dialog.
            
            Add elements in the dialog
            ##########################
            
            Use the command `add`:
            
            run("Interactive Dialog", "command=add name=foo var=mylabel type=string label=[My label] default=[Some values] columns=20");
            
             - command: must be `add` (mandatory)
             - name: the name of the dialog to interact with, defaults to some unique name
             - type: the type of element to add, either `message`, `string`, `number`, `checkbox`, `choice` or `progress` (mandatory)
             - var: the name of the associated variable, defaults to some unique name based on the label
            
            For type `string`:
            ==================
            
             - label: the label to use, defaults to an empty string.
             - default: the default value, defaults to an empty string.
             - columns: the number of columns to use, defaults to 8.
             - insets: three coma-separater integer overriding the default top, left and bottom margin
            
            For type `number`:
            ==================
            
             - label: the label to use, defaults to an empty string.
             - default: the default value, defaults to 0.
             - digits: the number of decimals, defaults to 6.
             - columns: the number of columns to use, defaults to 8.
             - units: the suffix to add after the field, default to nothing.
             - insets: three coma-separater integer overriding the default top, left and bottom margin
            
            For type `slider`:
            ==================
            
             - label: the label to use, defaults to an empty string.
             - default: the default value, defaults to `(min+max)/2`.
             - min: the minimum value of the slider. Defaults to `0`.
             - max: the maximum value of the slider. Defaults to `min+100`.
             - step: step size between two consecutive value. Defaults to `1`.
             - insets: three coma-separater integer overriding the default top, left and bottom margin
            
            For type `checkbox`:
            ====================
            
             - label: the label to use, defaults to an empty string.
             - true: if present, checkbox is checked by default. Deprecated.
             - default: if present, checkbox is checked/unchecked according to this value. It superseed `true`.
             - insets: three coma-separater integer overriding the default top, left and bottom margin
            
            For type `message`:
            ===================
            
             - text: the text to display
             - insets: three coma-separater integer overriding the default top, left and bottom margin
            
            For type `choice`:
            ==================
            
             - label: the label to use, defaults to an empty string.
             - options: a coma-separated list of options to display
             - default: the default value, defaults to the first item in the options.
             - insets: three coma-separater integer overriding the default top, left and bottom margin
            
            For type `progress`:
            ====================
            
             - default: the default value, defaults to 0.
             - insets: three coma-separater integer overriding the default top, left and bottom margin
            
            Display the dialog
            ##################
            
            Use the command `show`:
            
            run("Interactive Dialog", "command=show name=foo abort_on_close");
            
            The option `abort_on_close` is optional. If set, closing the Interactive Dialog stops the macro.
            
            Get the parameters
            ##################
            
            Use the command `get`:
            
            mylabel = "";
            run("Interactive Dialog", "command=get name=foo var=mylabel");
            
            This will populate the value of `mylabel` to the value set by the user in the interactive dialog.
            Changing the variable's value in the interpreter does not update the value in the interactive
            dialog. This must be done explicitely using `set` command. The variable `mylabel` must have been
            initialized already in the macro interpreter. If no variable exists in the interpreter with that
            name, the result is stored in the special variable `_`. Note that the plugin *cannot* create new
            variable in the interpreter, so the special variable `_` must also be initialized. The special
            variable `_` is required when dealing with programmatically variable elements, since ImageJ macro
            does not allow to access a variable's value by its string name.
            
            Set the parameters
            ##################
            
            Use the command `set`:
            
            myprogress = 0.5;
            run("Interactive Dialog", "command=set name=foo var=myprogress");
            
            This will set the value of `myprogress` to the corresponding field in the interactive dialog.
            
            List dialogs and variables
            ##########################
            
            Use the command `list-dialogs` or `list-variables`. A coma-separated list of names
            is stored into the *already-existing* variable defined in `var`.

            run("Interactive Dialog", "command=list-dialogs var=dialogs");
            run("Interactive Dialog", "command=list-variables name=foo var=variables");
 
            The command `list-dialogs` allows an optional `name` parameter to specify which
            macro interpreter to use to store the variable. Otherwise, the latest interpreter
            is used.

            Close the dialog
            ################
            
            Use the command `close`.
            
            run("Interactive Dialog", "command=close");
            
            A dialog that has been closed cannot be shown again.
            """;
    public static final String CREATE = "create";
    public static final String SHOW = "show";
    public static final String CLOSE = "close";
    public static final String ADD = "add";
    public static final String GET = "get";
    public static final String SET = "set";
    public static final String LIST_DIALOGS = "list-dialogs";
    public static final String LIST_VARIABLES = "list-variables";
    /**
     * Later run calls find dialogs here by name. An entry is removed only when its dialog is
     * disposed.
     */
    public static List<Interactive_Dialog> instances = new ArrayList<>();
    /**
     * Counter behind the default dialog names idiag0, idiag1 and so on.
     */
    public static int count = 0;
    private String name;
    private GenericDialog gd;
    private Interpreter interpreter;
    private boolean abortOnClose;
    /**
     * Maps each variable name to the getter and setter of its dialog field. Adding an explicit var
     * that is already used replaces the earlier mapping, while the old field stays in the dialog.
     */
    private HashMap<String, Value<?>> variables = new HashMap<>();

    /**
     * Unknown or missing commands do nothing.
     */
    @Override
    public void run(String arg) {
        // Retrieve the macro options
        String options = Macro.getOptions();
        // No options means the plugin was started from the menu rather than from a macro, so only
        // the help is shown.
        if (options == null)
        {
            // Display an editor window with the help message
            Editor editor = new Editor();
            editor.setSize(350, 300);
            editor.create("Interactive Dialog", HELP);
            return;
        }

        // Retrieve the command
        String command = Macro.getValue(options,"command", "nil");

        // Delegate to the sub commands
        if (CREATE.equals(command))
            create(options);
        else if (SHOW.equals(command))
            show(options);
        else if (CLOSE.equals(command))
            close(options);
        else if (ADD.equals(command))
            add(options);
        else if (GET.equals(command))
            get(options);
        else if (SET.equals(command))
            set(options);
        else if (LIST_DIALOGS.equals(command))
            listDialogs(options);
        else if (LIST_VARIABLES.equals(command))
            listVariables(options);
    }

    private void create(String options) {
        // Get the name of this dialog, if any
        String name = Macro.getValue(options, "name", defaultName());
        String title = Macro.getValue(options, "title", "Interactive Dialog");

        // GenericDialog will retrieve the macro options, so we must clear it for
        // it to not interfere
        Macro.setOptions(null);

        // Create a non-modal dialog window
        Interactive_Dialog parent = this;
        // Every way of closing goes through dispose, so removal from instances and the optional
        // abort live here. The abort fires only if the creating macro's interpreter is still the
        // current one, so a later macro is not stopped.
        gd = new GenericDialog(title) {
            @Override
            public void dispose() {
                // Close the dialog
                super.dispose();
                // Remove the instance from the list of open dialog
                instances.remove(parent);

                // If "abort on close" was requested, stop the interpreter
                if (parent.abortOnClose && parent.interpreter == Interpreter.getInstance())
                    parent.interpreter.abortMacro();
            }
        };
        // Non-modal, so the macro and other ImageJ windows stay usable while the dialog is open.
        gd.setModal(false);

        // Update the name
        this.name = name;

        // Save the current interpreter instance, it will be used to set
        // the values in the ImageJ macro interpreter
        this.interpreter = Interpreter.getInstance();
        
        // Cleared here; show sets it when abort_on_close is given.
        this.abortOnClose = false;

        // Store the dialog instance in the manager
        instances.add(this);

        // Create a thread that check the interpreter status, and close the dialog
        // if the macro has finished
        new Thread(() -> {
            // The watcher polls every 250 ms. It ends once the dialog leaves instances or its
            // macro finishes, so a dialog does not outlive its macro.
            while (instances.contains(parent)) {
                if (parent.interpreter.done()) {
                    // Close the dialog (which will remove it from the list of instances)
                    parent.getGenericDialog().dispose();
                    // No need to stick around any longer
                    return;
                }

                // Or wait for a 250ms
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // On interruption, falls through and disposes the dialog if it is still
                    // showing.
                    break;
                }
            }
            
            // The dialog was still showing, close it
            if (parent.getGenericDialog().isVisible())
                parent.getGenericDialog().dispose();
            
        }).start();
    }

    private void show(String options) {
        // Retrieve the current Interactive Dialog
        Interactive_Dialog i = getInteractiveDialog(Macro.getValue(options, "name", null));
        // If the dialog instance does not exist, or that it has already been displayed, abort
        if (i==null || i.getGenericDialog().isVisible())
            return;

        // Without Cancel, the only button disposes the dialog. showDialog is then started on its
        // own thread so the macro keeps running.
        i.getGenericDialog().hideCancelButton();
        i.getGenericDialog().setOKLabel("Close");
        
        // Optionally abort the macro when the dialog is closed
        if (this.getValue(options, "abort_on_close")){
            // abort_on_close is a bare flag; the two-argument getValue only tests whether the word
            // is present.
            i.abortOnClose = true;
            i.getGenericDialog().setOKLabel("Abort macro");
        }

        // Start a new non-modal dialog instance
        new Thread(() -> i.getGenericDialog().showDialog()).start();
    }

    private void close(String options) {
        // Retrieve the current Interactive Dialog
        Interactive_Dialog i = getInteractiveDialog(Macro.getValue(options, "name", null));
        // If the dialog instance does not exist, or that it is showing, abort
        if (i==null || i.getGenericDialog().isVisible())
            return;

        // Close the dialog
        i.getGenericDialog().dispose();
    }

    /**
     * Elements can only be added before show. Each branch grabs the component GenericDialog just
     * appended with lastElement, so that lookup must directly follow the add call.
     */
    private void add(String options) {
        // Retrieve the current Interactive Dialog
        Interactive_Dialog i = getInteractiveDialog(Macro.getValue(options, "name", null));
        // If the dialog instance does not exist, or that it is already showing, abort
        if (i==null || i.getGenericDialog().isVisible())
            return;

        // Reference the dialog for ease of use
        GenericDialog gd = i.getGenericDialog();

        // Retrieve the type of object, and abort if unspecified
        String type = Macro.getValue(options, "type", null);
        if (type==null)
            return;

        // Retrieve the variable label and name, or fall back to defaults
        String label = this.getValue(options, "label", "");
        // The default var is the first word of the label in lower case, suffixed _2, _3 and so on
        // on collision: "My label" gives my, then my_2.
        String var = Macro.getValue(options, "var", i.defaultVar(label));

        // Add the requested element, and associate the variable in the hash map
        if ("string".equals(type)) {
            String defaultValue = this.getValue(options, "default", "");
            int columns = this.getValue(options, "columns", 8);

            this.setInsetsFromString(gd, this.getValue(options, "insets", null));

            gd.addStringField(label, defaultValue, columns);
            TextField field = (TextField) gd.getStringFields().lastElement();

            i.variables.put(var, new StringValue(
                    // Getter
                    () -> {
                        return field.getText();
                    },

                    // Setter
                    (str) -> {
                        field.setText(str);
                    }
            ));
        } else if ("checkbox".equals(type)) {
            boolean defaultValue;
            String defaultText = this.getValue(options, "default", null);
            if (defaultText == null) {
                // Compatibility with the older interface, using the `true` option
                // as a singleton. It is now superseded by `default=true`.
                defaultValue = this.getValue(options, "true");
                if (defaultValue){
                    IJ.log("Deprecation warning: the singleton `true` is deprecated when adding a checkbox to an Interactive Dialog.");
                    IJ.log("Use the standard `default=true` or `default=1` instead.");
                }
            } else {
                // Check if the value matches "1" or "true"
                defaultText = defaultText.toLowerCase();
                // Case-insensitive "true" or "1" checks the box; any other text leaves it
                // unchecked.
                defaultValue = "true".equals(defaultText) || "1".equals(defaultText);
            }

            this.setInsetsFromString(gd, this.getValue(options, "insets", null));

            // Add the checkbox and associate it to our variable
            gd.addCheckbox(label, defaultValue);
            Checkbox checkbox = (Checkbox) gd.getCheckboxes().lastElement();
            i.variables.put(var, new BooleanValue(
                    // Getter
                    () -> {
                        return checkbox.getState();
                    },

                    // Setter
                    (state) -> {
                        checkbox.setState(state);
                    }
            ));
        } else if ("number".equals(type)) {
            float defaultValue = this.getValue(options, "default", 0f);
            int digits = this.getValue(options, "digits", 6);
            int columns = this.getValue(options, "columns", 8);
            String unit = this.getValue(options, "units", null);

            this.setInsetsFromString(gd, this.getValue(options, "insets", null));

            gd.addNumericField(label, defaultValue, digits, columns, unit);
            TextField field = (TextField) gd.getNumericFields().lastElement();

            i.variables.put(var, new FloatValue(
                    // Getter
                    () -> {
                        try {
                            return Float.parseFloat(field.getText());
                        } catch (NumberFormatException e) {
                            // A field that no longer parses as a float reads as the default given
                            // when it was added.
                            return defaultValue;
                        }
                    },

                    // Setter
                    (value) -> {
                        // Null leaves the field unchanged.
                        if (value != null)
                            field.setText(value.toString());
                    }
            ));
        } else if ("slider".equals(type)) {
            double lowerBound = this.getValue(options, "min", 0.0);
            double upperBound = this.getValue(options, "max", lowerBound + 100.0);
            double defaultValue = this.getValue(options, "default", (lowerBound + upperBound) / 2.0);
            // Example defaults: min 0 and max 50 give a default of 25 and a step of 0.5.
            double step = this.getValue(options, "step", (upperBound - lowerBound) / 100.0);

            this.setInsetsFromString(gd, this.getValue(options, "insets", null));

            gd.addSlider(label, lowerBound, upperBound, defaultValue, step);
            // The field is sized for the maximum plus one step: max 50 and step 0.5 give "50.5", 4
            // columns.
            TextField number = (TextField) gd.getNumericFields().lastElement();
            // Set the number of columns in the field to the size of maximum plus one step.
            number.setColumns(Double.toString(upperBound+step).length());
            Scrollbar slider = (Scrollbar) gd.getSliders().lastElement();

            i.variables.put(var, new DoubleValue(
                    // Getter
                    () -> {
                        // The usable span of an AWT scrollbar is maximum minus visible amount
                        // minus minimum. The position becomes a fraction of that span and then a
                        // value in [min, max].
                        int rangeMinMax = slider.getMaximum() - slider.getVisibleAmount() - slider.getMinimum();
                        double relativePos = (slider.getValue() - slider.getMinimum()) * 1.0 / rangeMinMax;
                        // The value is then snapped to a multiple of step and clamped. For
                        // example, 3.26 with step 0.5 gives round(6.52) × 0.5 = 3.5.
                        double pos = lowerBound + (upperBound - lowerBound) * relativePos;

                        // Round the value to the nearest actual step
                        return Math.clamp(Math.round(pos / step) * step, lowerBound, upperBound);
                    },

                    // Setter
                    (value) -> {
                        if (value != null) {
                            int rangeMinMax = slider.getMaximum() - slider.getVisibleAmount() - slider.getMinimum();
                            // Inverse of the getter's mapping.
                            double relativePos = (value - lowerBound) / (upperBound - lowerBound);
                            int sliderPos = (int) Math.round(slider.getMinimum() + rangeMinMax * relativePos);
                            sliderPos = Math.clamp(sliderPos, slider.getMinimum(), slider.getMaximum());
                            slider.setValue(sliderPos);

                            // Scrollbar.setValue fires no AdjustmentEvent, so the registered
                            // listeners are called by hand to see the new position.
                            AdjustmentEvent evt = new AdjustmentEvent(
                                slider,
                                AdjustmentEvent.ADJUSTMENT_LAST,
                                AdjustmentEvent.TRACK,
                                sliderPos
                            );

                            AdjustmentListener[] listeners = slider.getAdjustmentListeners();

                            for (AdjustmentListener listener : listeners) {
                                listener.adjustmentValueChanged(evt);
                            }
                        }
                    }
            ));
        } else if ("message".equals(type)) {
            // Retrieve the text from the options
            String message = this.getValue(options, "text", "");

            this.setInsetsFromString(gd, this.getValue(options, "insets", null));

            // Add the message to the dialog
            gd.addMessage(message);

            // Create a handler for the newly created label to easily change its value
            LabelOrMultiLineLabel labels = new LabelOrMultiLineLabel(gd.getMessage(), message);

            i.variables.put(var, new StringValue(
                    // Getter
                    () -> {
                        return labels.getText();
                    },

                    // Setter
                    (str) -> {
                        labels.setText(str);
                    }
            ));
        } else if ("choice".equals(type)) {
            // Options are split on commas, and the default is the first option.
            String[] values = this.getValue(options, "options", "").split(",");
            String defaultValue = this.getValue(options, "default", values[0]);

            this.setInsetsFromString(gd, this.getValue(options, "insets", null));

            gd.addChoice(label, values, defaultValue);
            Choice choice = (Choice) gd.getChoices().lastElement();

            i.variables.put(var, new StringValue(
                    // Getter
                    () -> {
                        return choice.getSelectedItem();
                    },

                    // Setter
                    (str) -> {
                        choice.select(str);
                    }
            ));
        } else if ("progress".equals(type)) {
            float defaultValue = this.getValue(options, "default", 0.0f);
            
            this.setInsetsFromString(gd, this.getValue(options, "insets", null));
            
            ProgressBar progress = new ProgressBar();
            progress.setProgress(defaultValue);
            progress.setSmoothDuration(1.0f);
            progress.setPreferredSize(new Dimension(250, 12));

            Panel panel = new Panel();
            // A single column, so the optional label sits above the bar.
            panel.setLayout(new GridLayout(0, 1));
            if (!label.isEmpty())
                panel.add(new Label(label));
            panel.add(progress);
            
            gd.addPanel(panel);
            
            i.variables.put(var, new FloatValue(
                    // Getter
                    () -> {
                        return progress.getProgress();
                    },

                    // Setter
                    (value) -> {
                        progress.setProgress(value);
                    }
            ));
        }
    }

    private void get(String options) {
        String name = Macro.getValue(options, "name", null);
        // get only works while the dialog is showing.
        Interactive_Dialog i = getInteractiveDialog(name);
        // If the dialog instance does not exist, or that it is not already showing, abort
        if (i==null || !i.getGenericDialog().isVisible())
            return;

        // Retrieve variable name, or abort
        String var = Macro.getValue(options, "var", null);
        if (var==null)
            return;

        // If the variable has no associated value, abort
        if (!i.variables.containsKey(var))
            return;


        // Retrieve the associated variable
        Value variable = i.variables.get(var);

        // Try to locate a macro variable with the requested name: if it exists, use
        // it; if none, the value is stored into the special variable below
        for (String macro_variable : i.interpreter.getVariableNames()) {
            // The plugin cannot create macro variables, so it only writes to one that already
            // exists under the requested name.
            if (!macro_variable.equals(var))
                continue;

            // Set the variable to the appropriate type
            if (variable instanceof FloatValue) {
                FloatValue fv = (FloatValue) variable;
                i.interpreter.setVariable(macro_variable, fv.get());
            } else if (variable instanceof DoubleValue) {
                DoubleValue dv = (DoubleValue) variable;
                i.interpreter.setVariable(macro_variable, dv.get());
            } else if (variable instanceof StringValue) {
                StringValue sv = (StringValue) variable;
                i.interpreter.setVariable(macro_variable, sv.get());
            } else if (variable instanceof BooleanValue) {
                BooleanValue bv = (BooleanValue) variable;
                // Booleans go to the macro as 1 or 0.
                i.interpreter.setVariable(macro_variable, (bv.get() ? 1 : 0));
            }

            // Exit the function now that we have set the variable to the correct value
            return;
        }

        // With no matching macro variable, the value goes to _, which the macro must have declared
        // beforehand.
        if (variable instanceof FloatValue) {
            FloatValue fv = (FloatValue) variable;
            i.interpreter.setVariable(name, var);
            i.interpreter.setVariable("_", fv.get());
        } else if (variable instanceof DoubleValue) {
            DoubleValue dv = (DoubleValue) variable;
            i.interpreter.setVariable("_", dv.get());
        } else if (variable instanceof StringValue) {
            StringValue sv = (StringValue) variable;
            i.interpreter.setVariable("_", sv.get());
        } else if (variable instanceof BooleanValue) {
            BooleanValue bv = (BooleanValue) variable;
            i.interpreter.setVariable("_", (bv.get() ? 1 : 0));
        }
    }

    private void set(String options) {
        // Retrieve the current Interactive Dialog
        Interactive_Dialog i = getInteractiveDialog(Macro.getValue(options, "name", null));
        // If the dialog instance does not exist, or that it is not already showing, abort
        if (i==null || !i.getGenericDialog().isVisible())
            return;

        // Retrieve variable name, or abort
        String var = Macro.getValue(options, "var", null);
        if (var==null)
            return;

        // If the variable has no associated value, abort
        if (!i.variables.containsKey(var))
            return;

        // Try getting the variable in the options
        String valueText = Macro.getValue(options, "value", null);

        // If the value exists, use it
        if (valueText != null) {
            // Retrieve the associated variable and save it to the variable's value
            Value variable = i.variables.get(var);

            // An explicit value= option takes precedence over the macro variable of the same name.
            // Its text is parsed according to the element's type.
            if (variable instanceof FloatValue) {
                FloatValue fv = (FloatValue) variable;
                fv.set(Float.parseFloat(valueText));
            } else if (variable instanceof DoubleValue) {
                DoubleValue dv = (DoubleValue) variable;
                dv.set(Double.parseDouble(valueText));
            } else if (variable instanceof StringValue) {
                StringValue sv = (StringValue) variable;
                sv.set(valueText);
            } else if (variable instanceof BooleanValue) {
                BooleanValue bv = (BooleanValue) variable;
                // Anything that is neither "true" nor a number equal to 1 unchecks the box
                boolean state;
                try {
                    state = "true".equals(valueText.toLowerCase()) || (Double.parseDouble(valueText) == 1);
                } catch (NumberFormatException e) {
                    state = false;
                }
                bv.set(state);
            }

            return;
        }


        // If no 'value' variable exists, try to match the variable to a variable in the
        // macro with the same name
        for (String macro_variable : i.interpreter.getVariableNames()) {
            // Otherwise the dialog field takes the current value of the macro variable with the
            // same name. Numbers come back as double and are narrowed for float fields.
            if (!macro_variable.equals(var))
                continue;

            // Retrieve the current interactive dialog's variable
            Value variable = i.variables.get(macro_variable);

            // Update the current interactive dialog's value to match the variable in
            // the macro
            if (variable instanceof FloatValue) {
                FloatValue fv = (FloatValue) variable;
                fv.set((float) i.interpreter.getVariable2(var));
            } else if (variable instanceof DoubleValue) {
                DoubleValue dv = (DoubleValue) variable;
                dv.set(i.interpreter.getVariable2(var));
            } else if (variable instanceof StringValue) {
                StringValue sv = (StringValue) variable;
                sv.set(i.interpreter.getVariableAsString(var));
            } else if (variable instanceof BooleanValue) {
                BooleanValue bv = (BooleanValue) variable;
                // The box is checked only when the macro value is exactly 1.
                bv.set(i.interpreter.getVariable2(var) == 1);
            }

            return;
        }

        return;
    }

    private void listVariables(String options) {
        Interactive_Dialog i = getInteractiveDialog(Macro.getValue(options, "name", null));
        if (i==null || !i.getGenericDialog().isVisible())
            return;

        // Retrieve variable name, or abort
        String var = Macro.getValue(options, "var", null);
        if (var==null)
            return;

        // HashMap key order, so the order of the list is unspecified.
        String list = i.variables.keySet()
            .stream()
            .collect(Collectors.joining(","))
        ;
    
        // Try to find if any variable existing in the main interpreter exists with
        // the same name
        for (String variable : i.interpreter.getVariableNames()) {
            // As with get, the list is written only into an existing macro variable of that name;
            // otherwise nothing happens.
            if (!variable.equals(var))
                continue;

            i.interpreter.setVariable(variable, list);

            return;
        }
    }

    private void listDialogs(String options) {
        Interpreter interpreter = Interpreter.getInstance();
        Interactive_Dialog i = getInteractiveDialog(Macro.getValue(options, "name", null));
        // Writes into the interpreter of the named dialog if that dialog is showing, otherwise
        // into the current interpreter.
        if (i!=null && i.getGenericDialog().isVisible())
            interpreter = i.interpreter;

        // Retrieve variable name, or abort
        String var = Macro.getValue(options, "var", null);
        if (var==null)
            return;

        // Names in creation order, including dialogs not yet shown.
        String list = instances.stream()
            .map(e -> e.getName())
            .collect(Collectors.joining(","))
        ;
    
        // Try to find if any variable existing in the main interpreter exists with
        // the same name
        for (String variable : interpreter.getVariableNames()) {
            if (!variable.equals(var))
                continue;

            interpreter.setVariable(variable, list);

            return;
        }
    }

    private Interactive_Dialog getInteractiveDialog(String name) {
        // The first match wins when names repeat; a missing name matches nothing.
        return instances.stream()
            .filter(p -> p.getName().equals(name))
            .findFirst()
            .orElse(null)
        ;
    }

    private String defaultName() {
        // The counter is static, so default names stay unique across all dialogs of the session.
        return "idiag" + (count++);
    }

    private String defaultVar(String label) {
        String base = label.split(" ")[0].toLowerCase();
        String var = base;
        
        int i = 2;
        while (variables.containsKey(var))
            var = base + "_" + (i++);
        
        return var;
    }

    /**
     * Expects exactly three integers: top, left and bottom. Anything else, including spaces around
     * the numbers, leaves the insets unchanged.
     */
    private void setInsetsFromString(GenericDialog gd, String text) {
        // Abort early if no text
        if (text==null)
            return;
        
        // Split the text to a list and abort if it does not contain exactly
        // three elements
        String[] elements = text.split(",");
        if (elements.length != 3)
            return;
        
        // Extract the three ints from the list
        int[] result = new int[3];
        for (int i = 0; i < 3; i++) {
            try {
                result[i] = Integer.parseInt(elements[i]);
            } catch (NumberFormatException e) {
                return;
            }
        }
        
        // Set the insets
        gd.setInsets(result[0], result[1], result[2]);
    }

    private String getName() {
        return this.name;
    }

    private GenericDialog getGenericDialog() {
        return this.gd;
    }

    private String getValue(String options, String name, String defaultValue) {
        return Macro.getValue(options, name, defaultValue);
    }

    /**
     * When the option is absent, the default is turned into text and parsed again; malformed text
     * also yields the default.
     */
    private int getValue(String options, String name, int defaultValue) {
        try {
            return Integer.parseInt(this.getValue(options, name, "" + defaultValue));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private float getValue(String options, String name, float defaultValue) {
        try {
            return Float.parseFloat(this.getValue(options, name, "" + defaultValue));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private double getValue(String options, String name, double defaultValue) {
        try {
            return Double.parseDouble(this.getValue(options, name, "" + defaultValue));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Bare flags have no value, so presence is tested as a space-separated word anywhere in the
     * options.
     */
    private boolean getValue(String options, String name) {
        // Check for the presence of the option as a standalone word to know if it is set
        return options.matches(".*(^| )" + name + "( |$).*");
    }


    interface ValueSetter<T> {
        public void set(T e);
    }

    interface ValueGetter<T> {
        public T get();
    }

    /**
     * The typed subclasses below let get and set choose the macro conversion with instanceof,
     * since generic type arguments are erased at runtime.
     */
    class Value<T> {
        private final ValueGetter<T> getter;
        private final ValueSetter<T> setter;

        public Value(ValueGetter<T> getter, ValueSetter<T> setter) {
            this.getter = getter;
            this.setter = setter;
        }

        public T get() {
            return this.getter.get();
        }

        public void set(T e) {
            this.setter.set(e);
        }
    }

    class StringValue extends Value<String> {
        public StringValue(ValueGetter<String> getter, ValueSetter<String> setter) {
            super(getter, setter);
        }
    }

    class FloatValue extends Value<Float> {
        public FloatValue(ValueGetter<Float> getter, ValueSetter<Float> setter) {
            super(getter, setter);
        }
    }

    class DoubleValue extends Value<Double> {
        public DoubleValue(ValueGetter<Double> getter, ValueSetter<Double> setter) {
            super(getter, setter);
        }
    }

    class BooleanValue extends Value<Boolean> {
        public BooleanValue(ValueGetter<Boolean> getter, ValueSetter<Boolean> setter) {
            super(getter, setter);
        }
    }



}
