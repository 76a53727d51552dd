/*
 * Drives the Interactive Dialog command from macros, where each run call names a command, a dialog
 * and often a variable. The get and set commands move values between dialog controls and macro
 * variables of the same name. The first test builds one control of each type and checks values
 * before and after changes, plus the dialog and variable lists. The second runs its macro on
 * another thread and inspects the AWT windows while it waits. The third starts the command with no
 * options.
 */
package eu.lorrelia.fdaq.tools;

import eu.lorrelia.fdaq.ImageJRunner;

import ij.IJ;
import ij.WindowManager;
import ij.plugin.frame.Editor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.TextField;
import java.awt.Window;
import java.util.Arrays;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Interactive_DialogTest {

    /**
     * Dialog d gets one control per type, each tied to the macro variable named by var, and the
     * wait after show lets it appear before later commands.
     */
    private static final String DIALOG = """
            D = "Interactive Dialog";
            run(D, "command=create name=d title=[Test dialog]");
            run(D, "command=add name=d type=message var=msg text=[Hello there]");
            run(D, "command=add name=d type=string var=s label=Name default=abc columns=12");
            run(D, "command=add name=d type=number var=n label=Size default=2.5 digits=2");
            run(D, "command=add name=d type=slider var=sl label=Level min=0 max=10 step=1 default=3 insets=10,20,0");
            run(D, "command=add name=d type=checkbox var=cb label=Enabled default=true");
            run(D, "command=add name=d type=choice var=ch label=Mode options=alpha,beta,gamma default=beta");
            run(D, "command=add name=d type=progress var=p default=0.2");
            run(D, "command=show name=d");
            wait(500);
            """;

    @BeforeAll
    static void host() {
        // ImageJRunner.host() runs once, before every test of the class.
        ImageJRunner.host();
    }

    @Test
    void aMacroFillsShowsReadsAndWritesItsDialog() {
        String result = IJ.runMacro(DIALOG + """
                s = ""; n = 0; sl = 0; cb = 0; ch = ""; p = 0; msg = "";
                vars = newArray("s", "n", "sl", "cb", "ch", "p", "msg");
                for (k = 0; k < vars.length; k++) run(D, "command=get name=d var=" + vars[k]);
                before = s + "|" + n + "|" + sl + "|" + cb + "|" + ch + "|" + p + "|" + msg;
                s = "xyz"; run(D, "command=set name=d var=s");
                run(D, "command=set name=d var=sl value=9");
                run(D, "command=set name=d var=cb value=0");
                run(D, "command=set name=d var=ch value=gamma");
                run(D, "command=set name=d var=p value=0.8");
                run(D, "command=set name=d var=msg value=Changed");
                s = ""; msg = "";
                for (k = 0; k < vars.length; k++) run(D, "command=get name=d var=" + vars[k]);
                after = s + "|" + sl + "|" + cb + "|" + ch + "|" + p + "|" + msg;
                run(D, "command=create name=e title=Other");
                dialogs = ""; run(D, "command=list-dialogs var=dialogs");
                run(D, "command=close name=e");
                left = ""; run(D, "command=list-dialogs var=left");
                variables = ""; run(D, "command=list-variables name=d var=variables");
                run(D, "command=get name=nosuch var=s");
                return before + "\\n" + after + "\\n" + dialogs + "\\n" + left + "\\n" + variables + "\\n" + s;
                """);
        // The macro joins its parts with a backslash-n, which the macro language reads as a
        // newline, so the returned text splits into six lines.
        String[] lines = result.split("\n");
        // Before any set, the controls give their defaults, with the checkbox set to true reading
        // as 1.
        assertEquals("abc|2.5|3|1|beta|0.2|Hello there", lines[0]);
        // A set without a value took the variable's current macro value, xyz, and the other sets
        // took their given text.
        assertEquals("xyz|9|0|gamma|0.8|Changed", lines[1]);
        // Dialog e is listed until it is closed, which leaves d alone.
        assertEquals("d,e", lines[2]);
        assertEquals("d", lines[3]);
        // The variable names are sorted here, so the order in which they were listed does not
        // matter.
        assertEquals("cb,ch,msg,n,p,s,sl", String.join(",", Arrays.stream(lines[4].split(",")).sorted().toList()));
        // A get on a dialog that does not exist leaves s at xyz.
        assertEquals("xyz", lines[5]);
    }

    /**
     * Returns the first visible AWT dialog whose title matches exactly, among the windows that
     * Window.getWindows reports.
     */
    private static Optional<Dialog> dialog(String title) {
        return Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof Dialog d && title.equals(d.getTitle()) && d.isVisible())
            .map(w -> (Dialog) w).findFirst();
    }

    /**
     * Searches depth first through nested containers for the first text field narrower than 10
     * columns, which the slider test expects to show the slider's value.
     */
    private static Optional<TextField> field(Container container) {
        return Arrays.stream(container.getComponents()).flatMap(c -> c instanceof TextField t ? Optional.of(t).stream()
            : c instanceof Container inner ? field(inner).stream() : Optional.<TextField>empty().stream())
            .filter(t -> t.getColumns() < 10).findFirst();
    }

    @Test
    void aSliderSetToAValueShowsItAndTheDialogClosesWithItsMacro() throws InterruptedException {
        // The macro runs on its own thread so the test can look at the dialog while it waits:
        // shown at about 0 ms, set to 9 after 500 ms, finished after about 2000 ms.
        Thread macro = new Thread(() -> IJ.runMacro("""
                D = "Interactive Dialog";
                run(D, "command=create name=slider title=[Slider dialog]");
                run(D, "command=add name=slider type=slider var=level label=Level min=0 max=10 step=1 default=3");
                run(D, "command=show name=slider");
                wait(500);
                run(D, "command=set name=slider var=level value=9");
                wait(1500);
                """));
        macro.start();
        Thread.sleep(1200);
        Optional<Dialog> dialog = dialog("Slider dialog");
        assertTrue(dialog.isPresent());
        // At 1200 ms the set has already happened and the macro is still waiting.
        assertEquals("9", field(dialog.get()).orElseThrow().getText());
        macro.join();
        Thread.sleep(600);
        // Once the macro has ended and 600 ms more have passed, its dialog is gone.
        assertFalse(dialog("Slider dialog").isPresent());
    }

    @Test
    void withoutMacroOptionsItOpensItsHelp() {
        // Empty options open the help text in an editor window titled Interactive Dialog, which is
        // disposed after the check.
        IJ.runPlugIn("eu.lorrelia.fdaq.tools.Interactive_Dialog", "");
        Editor editor = (Editor) WindowManager.getFrame("Interactive Dialog");
        assertTrue(editor.getText().startsWith("Synopsis"));
        editor.dispose();
    }
}
