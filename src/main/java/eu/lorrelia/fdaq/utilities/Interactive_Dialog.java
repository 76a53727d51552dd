/*
 * Runs a set of named, non-modal ImageJ dialogs that a macro builds, shows, reads and updates
 * while it keeps running. Every instance lives in the static `instances` list. Each command looks
 * up its target there by name. The `create` command registers a dialog and starts a watcher
 * thread. The `add` command appends fields and binds a variable name to getter and setter closures
 * over the new AWT component. The `get`, `set` and `list-*` commands copy values between those
 * closures and the interpreter that created the dialog. Fields can only be added while the dialog
 * is hidden, while the reading and writing commands act only while it is visible. Any dispose
 * removes the instance from the list.
 */
package eu.lorrelia.fdaq.utilities;

import eu.lorrelia.fdaq.awtext.ProgressBar;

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
import java.awt.TextField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
* Wrapper around GenericDialog, to provide interactive functionalities with ImageJ Macro interpreter.
*
* The main usage is to adjust a running process parameters without breaking it.
*
* Many Interactive Dialog can be created, each having many fields.
*
* Key differences with GenericDialog:
*
* - The dialog is opened first, can be populated and displayed later
* - The dialog can be progressively populated
* - Values of the dialog can be updated from the macro to the interactive dialog
* - Values of the dialog can be fetched from the the macro
*
* Warning: Works only on Java 8 and up, because some commands are based on lambdas.
*/
public class Interactive_Dialog implements PlugIn {

    /**
     * Help text shown by `run` when the plugin is started without macro options.
     */
    public static final String HELP = "Synopsis\n" +
            "########\n" +
            "\n" +
            "Interactive are intended to be used in a ImageJ Macro only. They offer a convenient\n" +
            "way to display an interactive dialog while the macro continues to run.\n" +
            "\n" +
            "Any missing mandatory parameters will result in nothing happening.\n" +
            "\n" +
            "Create a dialog\n" +
            "###############\n" +
            "\n" +
            "Use the command `create`:\n" +
            "\n" +
            "run(\"Interactive Dialog\", \"command=create name=foo title=bar\");\n" +
            "\n" +
            "This command will create a dialog with internal name `foo`, and a title `bar`.\n" +
            "To refer to the dialog in subsequent calls, you must provide the name of the\n" +
            "dialog.\n" +
            "\n" +
            "Add elements in the dialog\n" +
            "##########################\n" +
            "\n" +
            "Use the command `add`:\n" +
            "\n" +
            "run(\"Interactive Dialog\", \"command=add name=foo var=mylabel type=string label=[My label] default=[Some values] columns=20\");\n" +
            "\n" +
            " - command: must be `add` (mandatory)\n" +
            " - name: the name of the dialog to interact with, defaults to some unique name\n" +
            " - type: the type of element to add, either `message`, `string`, `number`, `checkbox`, `choice` or `progress` (mandatory)\n" +
            " - var: the name of the associated variable, defaults to some unique name based on the label\n" +
            "\n" +
            "For type `string`:\n" +
            "==================\n" +
            "\n" +
            " - label: the label to use, defaults to an empty string.\n" +
            " - default: the default value, defaults to an empty string.\n" +
            " - columns: the number of columns to use, defaults to 8.\n" +
            " - insets: three coma-separater integer overriding the default top, left and bottom margin\n" +
            "\n" +
            "For type `number`:\n" +
            "==================\n" +
            "\n" +
            " - label: the label to use, defaults to an empty string.\n" +
            " - default: the default value, defaults to 0.\n" +
            " - digits: the number of decimals, defaults to 6.\n" +
            " - columns: the number of columns to use, defaults to 8.\n" +
            " - units: the suffix to add after the field, default to nothing.\n" +
            " - insets: three coma-separater integer overriding the default top, left and bottom margin\n" +
            "\n" +
            "For type `checkbox`:\n" +
            "====================\n" +
            "\n" +
            " - label: the label to use, defaults to an empty string.\n" +
            " - true: if present, checkbox is checked by default. Deprecated.\n" +
            " - default: if present, checkbox is checked/unchecked according to this value. It superseed `true`.\n" +
            " - insets: three coma-separater integer overriding the default top, left and bottom margin\n" +
            "\n" +
            "For type `message`:\n" +
            "===================\n" +
            "\n" +
            " - text: the text to display\n" +
            " - insets: three coma-separater integer overriding the default top, left and bottom margin\n" +
            "\n" +
            "For type `choice`:\n" +
            "==================\n" +
            "\n" +
            " - label: the label to use, defaults to an empty string.\n" +
            " - options: a coma-separated list of options to display\n" +
            " - default: the default value, defaults to the first item in the options.\n" +
            " - insets: three coma-separater integer overriding the default top, left and bottom margin\n" +
            "\n" +
            "For type `progress`:\n" +
            "====================\n" +
            "\n" +
            " - default: the default value, defaults to 0.\n" +
            " - insets: three coma-separater integer overriding the default top, left and bottom margin\n" +
            "\n" +
            "Display the dialog\n" +
            "##################\n" +
            "\n" +
            "Use the command `show`:\n" +
            "\n" +
            "run(\"Interactive Dialog\", \"command=show name=foo abort_on_close\");\n" +
            "\n" +
            "The option `abort_on_close` is optional. If set, closing the Interactive Dialog stops the macro.\n" +
            "\n" +
            "Get the parameters\n" +
            "##################\n" +
            "\n" +
            "Use the command `get`:\n" +
            "\n" +
            "mylabel = \"\";\n" +
            "run(\"Interactive Dialog\", \"command=get name=foo var=mylabel\");\n" +
            "\n" +
            "This will populate the value of `mylabel` to the value set by the user in the interactive dialog.\n" +
            "The value in `mylabel` is not automatically updated.\n" +
            "The variable `mylabel` must have been initialized already in the macro interpreter, otherwise nothing happens.\n" +
            "\n" +
            "Set the parameters\n" +
            "##################\n" +
            "\n" +
            "Use the command `set`:\n" +
            "\n" +
            "myprogress = 0.5;\n" +
            "run(\"Interactive Dialog\", \"command=set name=foo var=myprogress\");\n" +
            "\n" +
            "This will set the value of `myprogress` to the corresponding field in the interactive dialog.\n" +
            "\n" +
            "List dialogs and variables\n" +
            "##########################\n" +
            "\n" +
            "Use the command `list-dialogs` or `list-variables`. A coma-separated list of names\n" +
            "is stored into the *already-existing* variable defined in `var`.\n" +
            "\n" +
            "run(\"Interactive Dialog\", \"command=list-dialogs var=dialogs\");\n" +
            "run(\"Interactive Dialog\", \"command=list-variables var=variables\");\n" +
            "\n" +
            "Close the dialog\n" +
            "################\n" +
            "\n" +
            "Use the command `close`.\n" +
            "\n" +
            "run(\"Interactive Dialog\", \"command=close\");\n" +
            "\n" +
            "A dialog that has been closed cannot be shown again.\n";

    @Override
    public void run(String arg) {

        // When there are no macro options, the help is opened in an ImageJ editor window and no
        // command runs.
        String options = Macro.getOptions();
        if(options == null) {
            Editor editor = new Editor();
            editor.setSize(350, 300);
            editor.create("Interactive Dialog", HELP);
            return;
        }

        // The fallback "nil" matches no command. A missing or unknown command therefore falls
        // through every branch and does nothing.
        String command = Macro.getValue(options, "command", "nil");
        if(CREATE.equals(command)) {
            create(options);
        } else if(SHOW.equals(command)) {
            show(options);
        } else if(CLOSE.equals(command)) {
            close(options);
        } else if(ADD.equals(command)) {
            add(options);
        } else if(GET.equals(command)) {
            get(options);
        } else if(SET.equals(command)) {
            set(options);
        } else if(LIST_DIALOGS.equals(command)) {
            // Both list commands go through `list`, which checks the command again to choose what
            // to join.
            list(options, command);
        } else if(LIST_VARIABLES.equals(command)) {
            list(options, command);
        }
    }


    // Commands
    public static final String CREATE = "create";
    public static final String SHOW = "show";
    public static final String CLOSE = "close";
    public static final String ADD = "add";
    public static final String GET = "get";
    public static final String SET = "set";
    public static final String LIST_DIALOGS = "list-dialogs";
    public static final String LIST_VARIABLES = "list-variables";


    // Instances
    public static List<Interactive_Dialog> instances = new ArrayList<>();
    // Counter for the default names of the dialogs
    public static int count = 0;

    /**
     * Lookup key compared by `getInteractiveDialog`. It is set once in `create`.
     */
    private String name;
    // Instance of the dialog
    private GenericDialog gd;
    /**
     * Interpreter that was current when the dialog was created. Variables are read from and
     * written to it, and the watcher thread polls it for `done()`.
     */
    private Interpreter interpreter;
    /**
     * Set only by `show` when `abort_on_close` is given. `dispose` reads it to decide whether to
     * abort the macro.
     */
    private boolean abortOnClose;
    /**
     * Maps each variable name to the accessors of its component. Adding a second field with the
     * same var name replaces the earlier binding, although both components stay in the dialog.
     */
    private HashMap<String, Value<?>> variables = new HashMap<>();


    /**
     * `defaultName()` is evaluated as an argument before `Macro.getValue` runs, so the counter
     * advances on every create, even when an explicit name is given.
     */
    private void create(String options) {

        String dialogName = Macro.getValue(options, "name", defaultName());
        String title = Macro.getValue(options, "title", "Interactive Dialog");

        // Clear the macro options before building the dialog
        Macro.setOptions(null);
        // Captured so the anonymous subclass and the watcher lambda can refer to this instance;
        // inside the anonymous class, `this` would mean the dialog.
        Interactive_Dialog parent = this;
        // Overriding `dispose` means every way of closing unregisters the instance: the button,
        // the `close` command and the watcher thread. The macro is aborted only if `abortOnClose`
        // is set and the creating interpreter is still the current one.
        gd = new GenericDialog(title)
                {
                    @Override
                    public void dispose() {
                        super.dispose();
                        instances.remove(parent);
                        // Closing the dialog may stop the macro.
                        if(abortOnClose && interpreter == Interpreter.getInstance())
                            interpreter.abortMacro();
                    }
                };
        // Non-modal, so the dialog does not block input to other windows while the macro goes on.
        gd.setModal(false);
        name = dialogName;
        // Must be assigned before the watcher starts, because the thread calls `done()` on it.
        interpreter = Interpreter.getInstance();
        abortOnClose = false;
        // Registering before the thread starts matters. Otherwise the loop condition could be
        // false at once, and the watcher would skip straight to the final visibility check.
        instances.add(this);

        // Dispose of the dialog once the macro that created it has finished.
        (new Thread(() -> {
            // Polls every 250 ms while the instance is registered. When the creating macro is
            // done, the dialog is disposed, which also unregisters it. The loop also ends if some
            // other path disposes the dialog first.
            while(instances.contains(parent)) {
                // `done()` on the stored interpreter, not the current one, ties the dialog's
                // lifetime to the macro that created it.
                if(parent.interpreter.done()) {
                    parent.getGenericDialog().dispose();
                    return;
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // An interrupt leaves the loop, and control falls through to the forced
                    // dispose of a visible dialog.
                    break;
                }
            }
            // The interactive dialog was opened - close it by force
            if(parent.getGenericDialog().isVisible())
                parent.getGenericDialog().dispose();
        })).start();
    }

    /**
     * Returns silently when the name is missing, unknown or the dialog is already visible.
     * `showDialog` runs on its own thread, so this call returns without waiting on the dialog.
     */
    private void show(String options) {
        String dialogName = Macro.getValue(options, "name", null);
        if(dialogName == null)
            return;

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);
        if(interactiveDialog == null)
            return;

        if(interactiveDialog.getGenericDialog().isVisible())
            return;

        // With Cancel hidden, the single remaining button only closes the dialog, and it is
        // relabelled to say so.
        interactiveDialog.getGenericDialog().hideCancelButton();
        interactiveDialog.getGenericDialog().setOKLabel("Close");

        // A bare keyword: `abort_on_close` must appear as a whole word in the options, with no
        // value attached.
        if(getValue(options, "abort_on_close")){
            interactiveDialog.abortOnClose = true;
            interactiveDialog.getGenericDialog().setOKLabel("Abort macro");
        }

        (new Thread(() ->
                interactiveDialog.getGenericDialog().showDialog())).start();

    }

    /**
     * Only a visible dialog is disposed. A dialog that was created but never shown stays
     * registered until the watcher sees its macro finish.
     */
    private void close(String options) {
        String dialogName = Macro.getValue(options, "name", null);
        if(dialogName == null)
            return;

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);
        if(interactiveDialog == null)
            return;

        if(!interactiveDialog.getGenericDialog().isVisible())
            return;

        interactiveDialog.getGenericDialog().dispose();

    }

    /**
     * Works only before `show`, because a visible dialog is rejected. Each branch appends one
     * component, takes it back as the last element of the matching GenericDialog list, and
     * registers closures over it under `varName`. An unknown `type` adds nothing.
     */
    private void add(String options) {
        String dialogName = Macro.getValue(options, "name", null);
        if(dialogName == null)
            return ;

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);
        if(interactiveDialog == null)
            return;

        if(interactiveDialog.getGenericDialog().isVisible())
            return;

        GenericDialog genericDialog = interactiveDialog.getGenericDialog();
        String type = Macro.getValue(options, "type", null);
        if(type == null)
            return;

        // Every type reads a label, even types that ignore it. It is needed here because the
        // default variable name is derived from it.
        String label = getValue(options, "label", "");
        // The default is computed against this dialog's own variables. For example, label "My
        // label" gives "my", and if "my" is taken, "my_2". An empty label gives "" and then "_2".
        String varName = Macro.getValue(options, "var", interactiveDialog.defaultVar(label));

        if("string".equals(type)) {
            String defaultText = getValue(options, "default", "");
            int columns = getValue(options, "columns", 8);

            // Insets must be set before the add call so they apply to the component being added.
            setInsetsFromString(genericDialog, getValue(options, "insets", null));
            genericDialog.addStringField(label, defaultText, columns);
            // The string field just added is the last element of the dialog's string-field vector.
            TextField field = (TextField) genericDialog.getStringFields().lastElement();

            interactiveDialog.variables.put(
                    varName,
                    new StringValue(
                            () -> field.getText(),
                            text -> field.setText(text)
                    )
            );
        } else if("checkbox".equals(type)) {
            // With a `default`, only "true" or "1" (in any case) check the box, and any other text
            // leaves it unchecked. Without one, the deprecated bare `true` keyword decides.
            String defaultText = getValue(options, "default", null);
            boolean checked;
            if(defaultText == null) {
                // Bare-word test through the boolean overload of `getValue`. Here a present `true`
                // checks the box and logs the deprecation notice.
                checked = getValue(options, "true");
                if(checked) {
                    IJ.log("Deprecation warning: the singleton `true` is deprecated when adding a checkbox to an Interactive Dialog.");
                    IJ.log("Use the standard `default=true` or `default=1` instead.");
                }
            } else {
                // Lower-casing makes "TRUE" and "True" count the same as "true".
                String lowerCase = defaultText.toLowerCase();
                checked = "true".equals(lowerCase) || "1".equals(lowerCase);
            }

            setInsetsFromString(genericDialog, getValue(options, "insets", null));
            genericDialog.addCheckbox(label, checked);
            // The checkbox just added is the last element of the checkbox vector.
            Checkbox checkbox = (Checkbox) genericDialog.getCheckboxes().lastElement();
            interactiveDialog.variables.put(
                    varName,
                    new BooleanValue(
                            () -> checkbox.getState(),
                            b -> checkbox.setState(b)
                    )
            );
        } else if("number".equals(type)) {
            // An unparsable `default` falls back to 0 through the float overload of `getValue`.
            float defaultValue = getValue(options, "default", 0f);
            int digits = getValue(options, "digits", 6);
            int columns = getValue(options, "columns", 8);
            String units = getValue(options, "units", null);

            setInsetsFromString(genericDialog, getValue(options, "insets", null));
            genericDialog.addNumericField(label, defaultValue, digits, columns, units);
            // Numeric fields are TextFields too, so reading and writing go through their text.
            TextField field = (TextField) genericDialog.getNumericFields().lastElement();

            interactiveDialog.variables.put(
                    varName,
                    new FloatValue(
                            () -> {
                                // Text that does not parse falls back to the field's default. For
                                // example, with `default=2` and "abc" typed in, the getter returns
                                // 2.
                                try {
                                    return Float.parseFloat(field.getText());
                                } catch (NumberFormatException ignored) {
                                    return defaultValue;
                                }
                            },
                            f -> {
                                // A null value leaves the text unchanged. Otherwise the text
                                // becomes `Float.toString`, so 0.5 is shown as "0.5".
                                if(f != null)
                                    field.setText(f.toString());
                            }
                    )
            );
        } else if("message".equals(type)) {
            String text = getValue(options, "text", "");
            setInsetsFromString(genericDialog, getValue(options, "insets", null));
            // A message has no separate label, so with no `label` option its default variable name
            // is derived from "".
            genericDialog.addMessage(text);

            // `getMessage()` returns the message component just added. The wrapper accepts either
            // a Label or a MultiLineLabel.
            LabelOrMultiLineLabel messageLabel = new LabelOrMultiLineLabel(genericDialog.getMessage(), text);

            interactiveDialog.variables.put(
                    varName,
                    new StringValue(
                            () -> messageLabel.getText(),
                            s -> messageLabel.setText(s)
                    )
            );
        } else if("choice".equals(type)) {
            // The options are split on commas with no trimming. A missing `options` gives a single
            // empty choice.
            String[] choices = getValue(options, "options", "").split(",");
            // The default choice is the first option when `default` is missing.
            String defaultChoice = getValue(options, "default", choices[0]);

            setInsetsFromString(genericDialog, getValue(options, "insets", null));
            genericDialog.addChoice(label, choices, defaultChoice);
            // The choice just added is the last element of the choice vector.
            Choice choice = (Choice) genericDialog.getChoices().lastElement();

            interactiveDialog.variables.put(
                    varName,
                    new StringValue(
                            () -> choice.getSelectedItem(),
                            s -> choice.select(s)
                    )
            );
        } else if("progress".equals(type)) {
            // Uses the same float parsing with fallback to 0 as the number field.
            float defaultValue = getValue(options, "default", 0f);
            setInsetsFromString(genericDialog, getValue(options, "insets", null));

            ProgressBar bar = new ProgressBar();
            bar.setProgress(defaultValue);
            bar.setSmoothDuration(1f);
            bar.setPreferredSize(new Dimension(250, 12));
            Panel panel = new Panel();
            // A single column with as many rows as needed, so any label sits above the bar.
            panel.setLayout(new GridLayout(0, 1));
            // An empty label adds no Label row, leaving only the bar in the panel.
            if(!label.isEmpty())
                panel.add(new Label(label));
            panel.add(bar);
            // The panel is added as one component, and the bar itself is bound to the variable
            // below.
            genericDialog.addPanel(panel);

            interactiveDialog.variables.put(
                    varName,
                    new FloatValue(
                            () -> bar.getProgress(),
                            f -> bar.setProgress(f)
                    )
            );

        }
    }

    /**
     * Acts only on a visible dialog. The variable must be registered in the dialog and must
     * already exist in the creating interpreter, which is found by scanning its variable names.
     * Nothing is created in the macro.
     */
    private void get(String options) {
        String dialogName = Macro.getValue(options, "name", null);
        if(dialogName == null)
            return ;

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);
        if(interactiveDialog == null)
            return;

        if(!interactiveDialog.getGenericDialog().isVisible())
            return;


        String varName = Macro.getValue(options, "var", null);
        if(varName == null)
            return;

        if(!interactiveDialog.variables.containsKey(varName))
            return;

        for (String variableName : interactiveDialog.interpreter.getVariableNames()) {
            if(variableName.equals(varName)) {
                Value<?> variable = interactiveDialog.variables.get(variableName);
                // The runtime subclass of the value decides the conversion written back to the
                // macro.
                if(variable instanceof FloatValue) {
                    FloatValue floatVar = (FloatValue) variable;
                    interactiveDialog.interpreter.setVariable(variableName, floatVar.get());
                }
                else if(variable instanceof StringValue) {
                    StringValue stringVar = (StringValue) variable;
                    interactiveDialog.interpreter.setVariable(variableName, stringVar.get());
                }
                else if(variable instanceof BooleanValue) {
                    BooleanValue boolVar = (BooleanValue) variable;
                    // Booleans are written as 1 or 0 because the checkbox state goes out as a
                    // number.
                    interactiveDialog.interpreter.setVariable(variableName, (boolVar.get())? 1:0);
                }
                return;
            }
        }

        // If it's missing, just return.
    }

    /**
     * A `value` option takes priority and is converted by the variable's type. Without it, the
     * macro variable of the same name is copied in, and it must already exist in the creating
     * interpreter.
     */
    private void set(String options) {
        String dialogName = Macro.getValue(options, "name", null);
        if(dialogName == null)
            return ;

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);
        if(interactiveDialog == null)
            return;

        if(!interactiveDialog.getGenericDialog().isVisible())
            return;


        String varName = Macro.getValue(options, "var", null);
        if(varName == null) {
            return;
        }

        if(!interactiveDialog.variables.containsKey(varName)) {
            return;
        }

        String valueText = Macro.getValue(options, "value", null);
        if(valueText != null) {
            Value<?> variable = interactiveDialog.variables.get(varName);
            if(variable instanceof FloatValue) {
                FloatValue floatVar = (FloatValue) variable;
                // The text is parsed as a float before it reaches the field's setter.
                floatVar.set(Float.parseFloat(valueText));
            }
            else if(variable instanceof StringValue) {
                StringValue stringVar = (StringValue) variable;
                // For a message, text field or choice, the raw text is passed straight to the
                // component's setter.
                stringVar.set(valueText);
            }
            else if(variable instanceof BooleanValue) {
                BooleanValue boolVar = (BooleanValue) variable;
                boolean checked;
                try {
                    // "true" in any case short-circuits to checked. Otherwise the text must parse
                    // to exactly 1, so "1.0" checks the box and "yes" throws and unchecks it.
                    checked = "true".equals(valueText.toLowerCase()) || Double.parseDouble(valueText) == 1;
                } catch (NumberFormatException e) {
                    checked = false;
                }
                boolVar.set(checked);
            }
            return;
        }

        for (String variableName : interactiveDialog.interpreter.getVariableNames()) {
            if(variableName.equals(varName)) {
                Value<?> variable = interactiveDialog.variables.get(variableName);
                if(variable instanceof FloatValue) {
                    FloatValue floatVar = (FloatValue) variable;
                    // The interpreter's double is narrowed to float before it reaches the field.
                    floatVar.set((float) interactiveDialog.interpreter.getVariable2(varName));
                }
                else if(variable instanceof StringValue) {
                    StringValue stringVar = (StringValue) variable;
                    stringVar.set(interactiveDialog.interpreter.getVariableAsString(varName));
                }
                else if(variable instanceof BooleanValue) {
                    BooleanValue boolVar = (BooleanValue) variable;
                    // Only an interpreter value of exactly 1 checks the box, and any other number
                    // unchecks it.
                    boolVar.set(interactiveDialog.interpreter.getVariable2(varName) == 1);
                }
                return;
            }
        }

        // If it's missing, just return.
    }


    /**
     * Both commands need the name of a registered, visible dialog. Even so, `list-dialogs` joins
     * the names of every registered instance, hidden ones included.
     */
    private void list(String options, String command) {
        String dialogName = Macro.getValue(options, "name", null);
        if(dialogName == null)
            return ;

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);
        if(interactiveDialog == null)
            return;

        if(!interactiveDialog.getGenericDialog().isVisible())
            return;


        String varName = Macro.getValue(options, "var", null);
        if(varName == null)
            return;

        String list;

        if(LIST_DIALOGS.equals(command)) {
            list = instances.stream().map(dialog -> dialog.getName()).collect(Collectors.joining(","));
        } else if(LIST_VARIABLES.equals(command)) {
            // The names follow HashMap key order, not the order in which the fields were added.
            list = interactiveDialog.variables.keySet().stream().collect(Collectors.joining(","));
        } else {
            return;
        }

        // The list is stored only if the target variable already exists in the creating
        // interpreter.
        for (String variableName : interactiveDialog.interpreter.getVariableNames()) {
            if(variableName.equals(varName)) {
                interactiveDialog.interpreter.setVariable(variableName, list);
                return;
            }
        }

        // If it's missing, just return.
    }

    /**
     * Pairs a getter closure with a setter closure over one dialog component. It is an inner
     * class, so each value belongs to an enclosing instance.
     */
    class Value<T> {
        private final ValueGetter<T> getter;
        private final ValueSetter<T> setter;

        public Value(ValueGetter<T> getter, ValueSetter<T> setter) {
            this.getter = getter;
            this.setter = setter;
        }

        public T get() { return getter.get(); }
        public void set(T value) {setter.set(value);}
    }

    /**
     * A single-method interface, so the component accessors can be supplied as lambdas.
     */
    interface ValueGetter<T> {
        T get();
    }

    /**
     * A single-method interface, so the setter can be supplied as a lambda.
     */
    interface ValueSetter<T> {
        void set(T value);
    }

    /**
     * Empty subclasses exist so `get` and `set` can pick a conversion with `instanceof`.
     */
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

    class BooleanValue extends Value<Boolean> {
        public BooleanValue(ValueGetter<Boolean> getter, ValueSetter<Boolean> setter) {
            super(getter, setter);
        }
    }

    /**
     * Returns the first registered instance with that name. If two dialogs are created under the
     * same name, lookups reach the one created earlier.
     */
    private Interactive_Dialog getInteractiveDialog(String dialogName) {
        if(dialogName == null)
            return null;
        return instances.stream()
                .filter(d -> dialogName.equals(d.getName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Produces "idiag0", "idiag1", and so on from the static counter, which every create advances.
     */
    private String defaultName() {
        return "idiag" + (count++);
    }

    /**
     * Uses the label's first word in lower case and adds "_2", "_3" and so on until the name is
     * free in this dialog.
     */
    private String defaultVar(String label) {
        String base = label.split(" ")[0].toLowerCase();
        String varName = base;
        int suffix = 2;
        while(variables.containsKey(varName)) {
            varName = base + "_" + (suffix++);
        }
        return varName;
    }

    /**
     * Expects exactly three comma-separated integers for top, left and bottom. For example,
     * "5,10,0" calls `setInsets(5,10,0)`. Any other count, or a part such as " 5" that fails
     * `parseInt`, leaves the default insets.
     */
    private void setInsetsFromString(GenericDialog dialog, String s) {
        if(s == null)
            return;
        String[] split = s.split(",");
        if(split.length != 3)
            return;
        int[] insets = new int[3];
        for(int i = 0; i < insets.length; ++i) {
            try {
                insets[i] = Integer.parseInt(split[i]);
            } catch (NumberFormatException e) {
                return;
            }
        }
        dialog.setInsets(insets[0], insets[1], insets[2]);
    }

    private String getName() {
        return name;
    }

    private GenericDialog getGenericDialog() {
        return gd;
    }

    private String getValue(String options, String key, String defValue) {
        return Macro.getValue(options, key, defValue);
    }

    /**
     * The default is turned into text and parsed back, so a missing key yields it unchanged, and a
     * bad value such as `columns=abc` also falls back to 8.
     */
    private int getValue(String options, String key, int defValue) {
        try {
            return Integer.parseInt(getValue(options, key, ""+defValue));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Works like the int overload: a missing key or unparsable text yields `defValue`.
     */
    private float getValue(String options, String key, float defValue) {
        try {
            return Float.parseFloat(getValue(options, key, ""+defValue));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Tests for a bare keyword bounded by spaces or the string edges. "name=foo abort_on_close"
     * matches `abort_on_close`, but "abort_on_close=1" does not.
     */
    private boolean getValue(String options, String key) {
        return options.matches(".*(^| )"+key+"( |$).*");
    }

}
