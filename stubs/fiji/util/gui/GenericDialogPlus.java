/*
 * Stand-in for Fiji's fiji.util.gui.GenericDialogPlus (fiji-lib), which no
 * registry reachable here serves. FDAQ uses only its (String title) constructor
 * and what it inherits from ImageJ's GenericDialog, so that is all it holds.
 */
package fiji.util.gui;

import ij.gui.GenericDialog;

public class GenericDialogPlus extends GenericDialog {

    public GenericDialogPlus(String title) {
        super(title);
    }
}
