package eu.lorrelia.fdaq.utilities;

import eu.lorrelia.fdaq.awtext.ProgressBar;

import ij.Macro;
import ij.gui.GenericDialog;
import ij.macro.Interpreter;
import ij.plugin.PlugIn;
import ij.plugin.frame.Editor;

import java.awt.Checkbox;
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
 */
public class Interactive_Dialog implements PlugIn
{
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
                                      " - type: the type of element to add, either `message`, `string`, `number`, `checkbox` or `progress` (mandatory)\n" +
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
                                      " - true: if present, checkbox is checked by default.\n" +
                                      " - insets: three coma-separater integer overriding the default top, left and bottom margin\n" +
                                      "\n" +
                                      "For type `message`:\n" +
                                      "===================\n" +
                                      "\n" +
                                      " - text: the text to display\n" +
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
    public static final String CREATE = "create";
    public static final String SHOW = "show";
    public static final String CLOSE = "close";
    public static final String ADD = "add";
    public static final String GET = "get";
    public static final String SET = "set";
    public static final String LIST_DIALOGS = "list-dialogs";
    public static final String LIST_VARIABLES = "list-variables";

    public static List<Interactive_Dialog> instances = new ArrayList<>();
    public static int count = 0;

    private String name;
    private GenericDialog gd;
    private Interpreter interpreter;
    private boolean abortOnClose;

    private HashMap<String, Value<?>> variables = new HashMap<>();

    @Override
    public void run(String arg)
    {
        String options = Macro.getOptions();

        if (options == null)
        {
            Editor editor = new Editor();
            editor.setSize(350, 300);
            editor.create("Interactive Dialog", HELP);
            return;
        }

        String command = Macro.getValue(options, "command", "nil");

        if (CREATE.equals(command))
        {
            create(options);
        }
        else if (SHOW.equals(command))
        {
            show(options);
        }
        else if (CLOSE.equals(command))
        {
            close(options);
        }
        else if (ADD.equals(command))
        {
            add(options);
        }
        else if (GET.equals(command))
        {
            get(options);
        }
        else if (SET.equals(command))
        {
            set(options);
        }
        else if (LIST_DIALOGS.equals(command))
        {
            list(options, command);
        }
        else if (LIST_VARIABLES.equals(command))
        {
            list(options, command);
        }
    }

    private void create(String options)
    {
        String dialogName = Macro.getValue(options, "name", defaultName());
        String title = Macro.getValue(options, "title", "Interactive Dialog");

        // Clear the macro options before building the dialog
        Macro.setOptions(null);

        final Interactive_Dialog parent = this;

        gd = new GenericDialog(title)
        {
            @Override
            public void dispose()
            {
                super.dispose();

                instances.remove(parent);

                // Closing the dialog may stop the macro.
                if (parent.abortOnClose && parent.interpreter == Interpreter.getInstance())
                {
                    parent.interpreter.abortMacro();
                }
            }
        };
        gd.setModal(false);

        name = dialogName;

        interpreter = Interpreter.getInstance();

        abortOnClose = false;

        instances.add(this);

        new Thread(() ->
        {
            while (instances.contains(parent))
            {
                if (parent.interpreter.done())
                {
                    parent.getGenericDialog().dispose();
                    return;
                }

                try
                {
                    Thread.sleep(250);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }

            if (parent.getGenericDialog().isVisible())
            {
                parent.getGenericDialog().dispose();
            }
        }).start();
    }

    private void show(String options)
    {
        String dialogName = Macro.getValue(options, "name", null);

        if (dialogName == null)
        {
            return;
        }

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);

        if (interactiveDialog == null || interactiveDialog.getGenericDialog().isVisible())
        {
            return;
        }

        interactiveDialog.getGenericDialog().hideCancelButton();
        interactiveDialog.getGenericDialog().setOKLabel("Close");

        if (getValue(options, "abort_on_close"))
        {
            interactiveDialog.abortOnClose = true;
            interactiveDialog.getGenericDialog().setOKLabel("Abort macro");
        }

        new Thread(() -> interactiveDialog.getGenericDialog().showDialog()).start();
    }

    private void close(String options)
    {
        String dialogName = Macro.getValue(options, "name", null);

        if (dialogName == null)
        {
            return;
        }

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);

        if (interactiveDialog == null || interactiveDialog.getGenericDialog().isVisible())
        {
            return;
        }

        interactiveDialog.getGenericDialog().dispose();
    }

    private void add(String options)
    {
        String dialogName = Macro.getValue(options, "name", null);

        if (dialogName == null)
        {
            return;
        }

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);

        if (interactiveDialog == null || interactiveDialog.getGenericDialog().isVisible())
        {
            return;
        }

        GenericDialog genericDialog = interactiveDialog.getGenericDialog();

        String type = Macro.getValue(options, "type", null);

        if (type == null)
        {
            return;
        }

        String label = getValue(options, "label", "");
        String varName = Macro.getValue(options, "var", interactiveDialog.defaultVar(label));

        if ("string".equals(type))
        {
            String defaultText = getValue(options, "default", "");
            int columns = getValue(options, "columns", 8);

            setInsetsFromString(genericDialog, getValue(options, "insets", null));

            genericDialog.addStringField(label, defaultText, columns);

            TextField field = (TextField) genericDialog.getStringFields().lastElement();

            interactiveDialog.variables.put(varName, new StringValue(
                    () -> field.getText(),
                    (text) -> field.setText(text)));
        }
        else if ("checkbox".equals(type))
        {
            boolean checked = getValue(options, "true");

            setInsetsFromString(genericDialog, getValue(options, "insets", null));

            genericDialog.addCheckbox(label, checked);

            Checkbox checkbox = (Checkbox) genericDialog.getCheckboxes().lastElement();

            interactiveDialog.variables.put(varName, new BooleanValue(
                    checkbox::getState,
                    (state) -> checkbox.setState(state)));
        }
        else if ("number".equals(type))
        {
            float defaultValue = getValue(options, "default", 0f);
            int digits = getValue(options, "digits", 6);
            int columns = getValue(options, "columns", 8);
            String units = getValue(options, "units", null);

            setInsetsFromString(genericDialog, getValue(options, "insets", null));

            genericDialog.addNumericField(label, defaultValue, digits, columns, units);

            TextField field = (TextField) genericDialog.getNumericFields().lastElement();

            interactiveDialog.variables.put(varName, new FloatValue(
                    () ->
                    {
                        try
                        {
                            return Float.parseFloat(field.getText());
                        }
                        catch (NumberFormatException numberFormatException)
                        {
                            return defaultValue;
                        }
                    },
                    (f) ->
                    {
                        if (f != null)
                        {
                            field.setText(f.toString());
                        }
                    }));
        }
        else if ("message".equals(type))
        {
            String text = getValue(options, "text", "");

            setInsetsFromString(genericDialog, getValue(options, "insets", null));

            genericDialog.addMessage(text);
        }
        else if ("progress".equals(type))
        {
            float defaultValue = getValue(options, "default", 0f);

            setInsetsFromString(genericDialog, getValue(options, "insets", null));

            ProgressBar bar = new ProgressBar();
            bar.setProgress(defaultValue);
            bar.setSmoothDuration(1f);
            bar.setPreferredSize(new Dimension(250, 12));

            Panel panel = new Panel();
            panel.setLayout(new GridLayout(0, 1));
            if (!label.isEmpty())
            {
                panel.add(new Label(label));
            }
            panel.add(bar);

            genericDialog.addPanel(panel);

            interactiveDialog.variables.put(varName, new FloatValue(
                    () -> bar.getProgress(),
                    (f) -> bar.setProgress(f)));
        }
    }

    private void get(String options)
    {
        String dialogName = Macro.getValue(options, "name", null);

        if (dialogName == null)
        {
            return;
        }

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);

        if (interactiveDialog == null || interactiveDialog.getGenericDialog().isVisible() == false)
        {
            return;
        }

        String varName = Macro.getValue(options, "var", null);

        if (varName == null)
        {
            return;
        }

        if (interactiveDialog.variables.containsKey(varName) == false)
        {
            return;
        }

        for (String variableName : interactiveDialog.interpreter.getVariableNames())
        {
            if (variableName.equals(varName))
            {
                Value variable = interactiveDialog.variables.get(variableName);

                if (variable instanceof FloatValue)
                {
                    FloatValue floatValue = (FloatValue) variable;
                    interactiveDialog.interpreter.setVariable(variableName, floatValue.get());
                }
                else if (variable instanceof StringValue)
                {
                    StringValue stringValue = (StringValue) variable;
                    interactiveDialog.interpreter.setVariable(variableName, stringValue.get());
                }
                else if (variable instanceof BooleanValue)
                {
                    BooleanValue booleanValue = (BooleanValue) variable;
                    interactiveDialog.interpreter.setVariable(variableName, booleanValue.get() ? 1f : 0f);
                }

                return;
            }
        }
    }

    private void set(String options)
    {
        String dialogName = Macro.getValue(options, "name", null);

        if (dialogName == null)
        {
            return;
        }

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);

        if (interactiveDialog == null || interactiveDialog.getGenericDialog().isVisible() == false)
        {
            return;
        }

        String varName = Macro.getValue(options, "var", null);

        if (varName == null)
        {
            return;
        }

        if (interactiveDialog.variables.containsKey(varName) == false)
        {
            return;
        }

        for (String variableName : interactiveDialog.interpreter.getVariableNames())
        {
            if (variableName.equals(varName))
            {
                Value variable = interactiveDialog.variables.get(variableName);

                if (variable instanceof FloatValue)
                {
                    FloatValue floatValue = (FloatValue) variable;
                    floatValue.set((float) interactiveDialog.interpreter.getVariable2(varName));
                }
                else if (variable instanceof StringValue)
                {
                    StringValue stringValue = (StringValue) variable;
                    stringValue.set(interactiveDialog.interpreter.getVariableAsString(varName));
                }
                else if (variable instanceof BooleanValue)
                {
                    BooleanValue booleanValue = (BooleanValue) variable;
                    booleanValue.set(interactiveDialog.interpreter.getVariable2(varName) == 1.0d);
                }

                return;
            }
        }
    }

    private void list(String options, String command)
    {
        String dialogName = Macro.getValue(options, "name", null);

        if (dialogName == null)
        {
            return;
        }

        Interactive_Dialog interactiveDialog = getInteractiveDialog(dialogName);

        if (interactiveDialog == null || interactiveDialog.getGenericDialog().isVisible() == false)
        {
            return;
        }

        String varName = Macro.getValue(options, "var", null);

        if (varName == null)
        {
            return;
        }

        String names;

        if (LIST_DIALOGS.equals(command))
        {
            names = instances.stream().map(d -> d.getName()).collect(Collectors.joining(","));
        }
        else if (LIST_VARIABLES.equals(command))
        {
            names = interactiveDialog.variables.keySet().stream().collect(Collectors.joining(","));
        }
        else
        {
            return;
        }

        for (String variableName : interactiveDialog.interpreter.getVariableNames())
        {
            if (variableName.equals(varName))
            {
                interactiveDialog.interpreter.setVariable(variableName, names);
                return;
            }
        }
    }

    private Interactive_Dialog getInteractiveDialog(String dialogName)
    {
        if (dialogName == null)
        {
            return null;
        }

        return instances.stream()
                .filter((d) -> dialogName.equals(d.getName()))
                .findFirst()
                .orElse(null);
    }

    private String defaultName()
    {
        return "idiag" + (count++);
    }

    private String defaultVar(String label)
    {
        String firstWord = label.split(" ")[0].toLowerCase();

        String varName = firstWord;

        int suffix = 2;

        while (variables.containsKey(varName))
        {
            varName = firstWord + "_" + (suffix++);
        }

        return varName;
    }

    private void setInsetsFromString(GenericDialog dialog, String insets)
    {
        if (insets == null)
        {
            return;
        }

        String[] parts = insets.split(",");

        if (parts.length != 3)
        {
            return;
        }

        int[] values = new int[3];

        for (int i = 0; i < 3; i++)
        {
            try
            {
                values[i] = Integer.parseInt(parts[i]);
            }
            catch (NumberFormatException e)
            {
                return;
            }
        }

        dialog.setInsets(values[0], values[1], values[2]);
    }

    private String getName()
    {
        return name;
    }

    private GenericDialog getGenericDialog()
    {
        return gd;
    }

    private String getValue(String options, String key, String defaultValue)
    {
        return Macro.getValue(options, key, defaultValue);
    }

    private int getValue(String options, String key, int defaultValue)
    {
        try
        {
            return Integer.parseInt(getValue(options, key, "" + defaultValue));
        }
        catch (NumberFormatException numberFormatException)
        {
            return defaultValue;
        }
    }

    private float getValue(String options, String key, float defaultValue)
    {
        try
        {
            return Float.parseFloat(getValue(options, key, "" + defaultValue));
        }
        catch (NumberFormatException numberFormatException)
        {
            return defaultValue;
        }
    }

    private boolean getValue(String options, String key)
    {
        return options.matches(".*(^| )" + key + "( |$).*");
    }

    class Value<T>
    {
        private final ValueGetter<T> getter;
        private final ValueSetter<T> setter;

        public Value(ValueGetter<T> getter, ValueSetter<T> setter)
        {
            this.getter = getter;
            this.setter = setter;
        }

        public T get()
        {
            return getter.get();
        }

        public void set(T value)
        {
            setter.set(value);
        }
    }

    interface ValueGetter<T>
    {
        T get();
    }

    interface ValueSetter<T>
    {
        void set(T value);
    }

    class StringValue extends Interactive_Dialog.Value<String>
    {
        public StringValue(ValueGetter<String> getter, ValueSetter<String> setter)
        {
            super(getter, setter);
        }
    }

    class FloatValue extends Interactive_Dialog.Value<Float>
    {
        public FloatValue(ValueGetter<Float> getter, ValueSetter<Float> setter)
        {
            super(getter, setter);
        }
    }

    class BooleanValue extends Interactive_Dialog.Value<Boolean>
    {
        public BooleanValue(ValueGetter<Boolean> getter, ValueSetter<Boolean> setter)
        {
            super(getter, setter);
        }
    }
}
