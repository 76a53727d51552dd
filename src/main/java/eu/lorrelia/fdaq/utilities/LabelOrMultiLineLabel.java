/*
 * Gives one text accessor over a message component that may be an AWT Label or an ImageJ
 * MultiLineLabel, and rejects any other type. A plain Label is read directly. For a
 * MultiLineLabel, the text last passed to the constructor or `setText` is returned.
 */
package eu.lorrelia.fdaq.utilities;

import ij.gui.MultiLineLabel;

import java.awt.Component;
import java.awt.Label;

public class LabelOrMultiLineLabel {

    private String text;
    private final Label label;
    private final MultiLineLabel multilineLabel;

    public LabelOrMultiLineLabel(Component component, String text) {
        this.text = text;
        if(component instanceof Label) {
            this.label = (Label) component;
            this.multilineLabel = null;
        } else if(component instanceof MultiLineLabel) {
            this.multilineLabel = (MultiLineLabel) component;
            this.label = null;
        } else {
            throw new ClassCastException();
        }
    }

    public String getText() {
        if(label != null)
            return label.getText();
        return text;
    }

    public void setText(String text) {
        this.text = text;
        if(label != null)
            label.setText(text);
        else
            multilineLabel.setText(text);
    }
}
