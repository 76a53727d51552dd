/*
 * Shows a fixed text as a question that takes no input, so it always counts as valid and always
 * answers null.
 */
package eu.lorrelia.fdaq.awtext;

import java.awt.GridLayout;
import java.awt.Label;

public class QuestionMessage extends Question<Object> {

    private final String lbl;
    private Label label;

    public QuestionMessage(String lbl) {
        this.lbl = lbl;
        initComponents();
    }

    private void initComponents() {
        // A one-by-one grid lets the single label fill the whole area.
        setLayout(new GridLayout(1, 1));

        label = new Label(lbl);
        add(label);
    }

    @Override
    public boolean isCurrentlyValid() {
        return true;
    }

    @Override
    public Object getAnswer() {
        return null;
    }

}
