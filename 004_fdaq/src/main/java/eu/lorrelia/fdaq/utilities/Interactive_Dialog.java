package eu.lorrelia.fdaq.utilities;

import ij.Macro;
import ij.gui.GenericDialog;
import ij.macro.Interpreter;
import ij.plugin.PlugIn;
import ij.plugin.frame.Editor;

import java.awt.Checkbox;
import java.awt.TextField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Class to display an interactive dialog while a macro executes
 * 
 * Warning: Works only on Java 8 and up, because some commands are based on lambdas.
 */
public class Interactive_Dialog implements PlugIn {

	public static final String HELP = "# Synopsis\n"
			+ "Interactive are intended to be used in a ImageJ Macro only. They offer a convenient\n"
			+ "way to display an interactive dialog while the macro continues to run.\n"
			+ "\n"
			+ "Any missing mandatory parameters will result in nothing happening.\n"
			+ "\n"
			+ "# Create a dialog\n"
			+ "Use the command `create`:\n"
			+ "\n"
			+ "run(\"Interactive Dialog\", \"command=create name=foo title=bar\");\n"
			+ "\n"
			+ "This command will create a dialog with internal name `foo`, and a title `bar`.\n"
			+ "To refer to the dialog in subsequent calls, you must provide the name of the\n"
			+ "dialog.\n"
			+ "\n"
			+ "# Add elements in the dialog\n"
			+ "Use the command `add`:\n"
			+ "\n"
			+ "run(\"Interactive Dialog\", \"command=add name=foo var=mylabel type=string label=[My label] default=[Some values] columns=20\");\n"
			+ "\n"
			+ " - command: must be `add` (mandatory)\n"
			+ " - name: the name of the dialog to interact with, defaults to some unique name\n"
			+ " - type: the type of element to add, either `message`, `string`, `number` or `checkbox` (mandatory)\n"
			+ " - var: the name of the associated variable, defaults to some unique name based on the label\n"
			+ "\n"
			+ "For type `string`:\n"
			+ "\n"
			+ " - label: the label to use, defaults to an empty string.\n"
			+ " - default: the default value, defaults to an empty string.\n"
			+ " - columns: the number of columns to use, defaults to 8.\n"
			+ " - insets: three coma-separater integer overriding the default top, left and bottom margin\n"
			+ "\n"
			+ "For type `number`:\n"
			+ "\n"
			+ " - label: the label to use, defaults to an empty string.\n"
			+ " - default: the default value, defaults to 0.\n"
			+ " - digits: the number of decimals, defaults to 6.\n"
			+ " - columns: the number of columns to use, defaults to 8.\n"
			+ " - units: the suffix to add after the field, default to nothing.\n"
			+ " - insets: three coma-separater integer overriding the default top, left and bottom margin\n"
			+ "\n"
			+ "For type `checkbox`:\n"
			+ "\n"
			+ " - label: the label to use, defaults to an empty string.\n"
			+ " - true: if present, checkbox is checked by default.\n"
			+ " - insets: three coma-separater integer overriding the default top, left and bottom margin\n"
			+ "\n"
			+ "For type `message`:\n"
			+ "\n"
			+ " - text: the text to display\n"
			+ " - insets: three coma-separater integer overriding the default top, left and bottom margin\n"
			+ "\n"
			+ "# Display the dialog\n"
			+ "Use the command `show`:\n"
			+ "\n"
			+ "run(\"Interactive Dialog\", \"command=show name=foo abort_on_close\");\n"
			+ "\n"
			+ "The option `abort_on_close` is optional. If set, closing the Interactive Dialog stops the macro.\n"
			+ "\n"
			+ "# Get the parameters\n"
			+ "Use the command `get`:\n"
			+ "\n"
			+ "mylabel = \"\";\n"
			+ "run(\"Interactive Dialog\", \"command=get name=foo var=mylabel\");\n"
			+ "\n"
			+ "This will populate the value of `mylabel` to the value set by the user in the interactive dialog.\n"
			+ "The value in `mylabel` is not automatically updated.\n"
			+ "The variable `mylabel` must have been initialized already in the macro interpreter, otherwise nothing happens.\n"
			+ "\n"
			+ "# List dialogs and variables\n"
			+ "Use the command `list-dialogs` or `list-variables`. A coma-separated list of names\n"
			+ "is stored into the *already-existing* variable defined in `var`.\n"
			+ "\n"
			+ "run(\"Interactive Dialog\", \"command=list-dialogs var=dialogs\");\n"
			+ "run(\"Interactive Dialog\", \"command=list-variables var=variables\");\n"
			+ "";

	// Commands
	public static final String CREATE = "create";
	public static final String SHOW = "show";
	public static final String CLOSE = "close";
	public static final String ADD = "add";
	public static final String GET = "get";
	public static final String LIST_DIALOGS = "list-dialogs";
	public static final String LIST_VARIABLES = "list-variables";

	interface ValueGetter {

		Object get();

	}

	// Instances
	public static List<Interactive_Dialog> instances = new ArrayList<>();

	// Counter for the default names of the dialogs
	public static int count = 0;

	// Instance of the dialog
	private String name;
	private GenericDialog gd;
	private Interpreter interpreter;
	private boolean abortOnClose;
	private HashMap<String, ValueGetter> variables = new HashMap<>();

	@Override
	public void run(final String argument) {

		final String options = Macro.getOptions();
		if (options == null) {
			final Editor editor = new Editor();
			editor.setSize(350, 300);
			editor.create("Interactive Dialog", HELP);
			return;
		}
		final String command = Macro.getValue(options, "command", "nil");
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
		else if (LIST_DIALOGS.equals(command))
			list(options, command);
		else if (LIST_VARIABLES.equals(command))
			list(options, command);
	}

	private void create(final String options) {
		final String name = Macro.getValue(options, "name", defaultName());
		final String title = Macro.getValue(options, "title", "Interactive Dialog");

		Macro.setOptions(null);
		final Interactive_Dialog parent = this;
		this.gd = new GenericDialog(title) {

			@Override
			public void dispose() {
				super.dispose();
				instances.remove(parent);
				if (parent.abortOnClose && parent.interpreter == Interpreter.getInstance())
					parent.interpreter.abortMacro();
			}
		};
		this.gd.setModal(false);
		this.name = name;
		this.interpreter = Interpreter.getInstance();
		this.abortOnClose = false;
		instances.add(this);

		// Use a thread to close the interactive dialog when the macro ends
		new Thread(() -> {
			while (instances.contains(parent)) {
				if (Interpreter.getInstance() != parent.interpreter) {
					parent.getGenericDialog().dispose();
					return;
				}
				try {
					Thread.sleep(250);
				} catch (final InterruptedException e) {
					break;
				}
			}
			// The interactive dialog was opened - close it by force
			if (parent.getGenericDialog().isVisible()) {
				parent.getGenericDialog().dispose();
			}
		}).start();
	}

	private void show(final String options) {
		final String name = Macro.getValue(options, "name", null);
		if (name == null)
			return;
		final Interactive_Dialog diag = getInteractiveDialog(name);
		if (diag == null || diag.getGenericDialog().isVisible())
			return;

		if (getValue(options, "abort_on_close"))
			diag.abortOnClose = true;

		new Thread(() -> {
			diag.getGenericDialog().showDialog();

		}).start();
	}

	private void close(final String options) {
		final String name = Macro.getValue(options, "name", null);
		if (name == null)
			return;
		final Interactive_Dialog diag = getInteractiveDialog(name);
		if (diag == null || diag.getGenericDialog().isVisible())
			return;
		diag.getGenericDialog().dispose();
	}

	private void add(final String options) {
		final String name = Macro.getValue(options, "name", null);
		if (name == null)
			return;
		final Interactive_Dialog diag = getInteractiveDialog(name);
		if (diag == null || diag.getGenericDialog().isVisible()) {
			return;
		}

		final GenericDialog gd = diag.getGenericDialog();
		final String type = Macro.getValue(options, "type", null);
		if (type == null)
			return;
		final String label = getValue(options, "label", "");
		final String var = Macro.getValue(options, "var", diag.defaultVar(label));

		if ("string".equals(type)) {
			final String defaultValue = getValue(options, "default", "");
			final int columns = getValue(options, "columns", 8);
			setInsetsFromString(gd, getValue(options, "insets", null));
			gd.addStringField(label, defaultValue, columns);
			final TextField field = (TextField) gd.getStringFields().lastElement();
			diag.variables.put(var, () -> field.getText());
		} else if ("checkbox".equals(type)) {
			final boolean defaultValue = this.getValue(options, "true");
			setInsetsFromString(gd, getValue(options, "insets", null));
			gd.addCheckbox(label, defaultValue);
			final Checkbox checkbox = (Checkbox) gd.getCheckboxes().lastElement();
			diag.variables.put(var, () -> (double) (checkbox.getState() ? 1 : 0));
		} else if ("number".equals(type)) {
			final float defaultValue = getValue(options, "default", 0f);
			final int digits = getValue(options, "digits", 6);
			final int columns = getValue(options, "columns", 8);
			final String units = getValue(options, "units", null);
			setInsetsFromString(gd, getValue(options, "insets", null));
			gd.addNumericField(label, defaultValue, digits, columns, units);
			final TextField field = (TextField) gd.getNumericFields().lastElement();
			diag.variables.put(var, () -> {
				try {
					return Double.parseDouble(field.getText());
				} catch (final NumberFormatException e) {
					return (double) defaultValue;
				}
			});
		} else if ("message".equals(type)) {
			final String message = getValue(options, "text", "");
			setInsetsFromString(gd, getValue(options, "insets", null));
			gd.addMessage(message);
		}
	}

	private void get(final String options) {
		final String name = Macro.getValue(options, "name", null);
		if (name == null)
			return;
		final Interactive_Dialog diag = getInteractiveDialog(name);
		if (diag == null || !diag.getGenericDialog().isVisible())
			return;
		final String var = Macro.getValue(options, "var", null);
		if (var == null)
			return;
		if (!diag.variables.containsKey(var))
			return;
		for (final String varname : diag.interpreter.getVariableNames())
			if (varname.equals(var)) {
				try {
					diag.interpreter.setVariable(varname, ((Double) diag.variables.get(varname).get()).doubleValue());
				} catch (final Exception e) {
					diag.interpreter.setVariable(varname, (String) diag.variables.get(varname).get());
				}
				break;
			}
	}

	private void list(final String options, final String command) {
		final String name = Macro.getValue(options, "name", null);
		if (name == null)
			return;
		final Interactive_Dialog diag = getInteractiveDialog(name);
		if (diag == null || !diag.getGenericDialog().isVisible())
			return;
		final String var = Macro.getValue(options, "var", null);
		if (var == null)
			return;
		final String result;
		if (LIST_DIALOGS.equals(command))
			result = instances.stream().map(d -> d.getName()).collect(Collectors.joining(","));
		else if (LIST_VARIABLES.equals(command))
			result = diag.variables.keySet().stream().collect(Collectors.joining(","));
		else
			return;
		for (final String varname : diag.interpreter.getVariableNames())
			if (varname.equals(var)) {
				diag.interpreter.setVariable(varname, result);
				break;
			}
	}

	private Interactive_Dialog getInteractiveDialog(final String name) {
		if (name == null)
			return null;
		return instances.stream().filter(diag -> name.equals(diag.getName())).findFirst().orElse(null);
	}

	private String defaultName() {
		return "idiag" + count++;
	}

	private String defaultVar(final String label) {
		final String defaultName = label.split(" ")[0].toLowerCase();
		String varName = defaultName;
		int index = 2;
		while (variables.containsKey(varName))
			varName = defaultName + "_" + index++;
		return varName;
	}

	private void setInsetsFromString(final GenericDialog gd, final String insets) {
		if (insets == null)
			return;
		final String[] values = insets.split(",");
		if (values.length != 3)
			return;
		final int[] is = new int[3];
		for (int i = 0; i < 3; i++) {
			try {
				is[i] = Integer.parseInt(values[i]);
			} catch (final NumberFormatException e) {
				return;
			}
		}
		gd.setInsets(is[0], is[1], is[2]);
	}

	private String getName() {
		return this.name;
	}

	private GenericDialog getGenericDialog() {
		return this.gd;
	}

	private String getValue(final String options, final String key, final String def) {
		return Macro.getValue(options, key, def);
	}

	private int getValue(final String options, final String key, final int def) {
		try {
			return Integer.parseInt(getValue(options, key, "" + def));
		} catch (final NumberFormatException e) {
			return def;
		}
	}

	private float getValue(final String options, final String key, final float def) {
		try {
			return Float.parseFloat(getValue(options, key, "" + def));
		} catch (final NumberFormatException e) {
			return def;
		}
	}

	private boolean getValue(final String options, final String key) {
		return options.matches(".*(^| )" + key + "( |$).*");
	}

}
