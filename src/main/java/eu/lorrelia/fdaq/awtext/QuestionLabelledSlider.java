package eu.lorrelia.fdaq.awtext;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Scrollbar;

/**
 * Slider over the labs array; the answer is the label at the slider index. Every "%value" in desc
 * shows the current label.
 */
public class QuestionLabelledSlider extends Question<String> {
	private Label description; // label used to update description of the slider
	private Scrollbar slider;
	private String desc; // description basis (outside chosen label)
	private int sel; // current value selected on the slider
	private String[] labs; // list of possible labels (strings) for each index

	public QuestionLabelledSlider(String[] labs) {
		this.labs = labs;
		this.desc = null;
		this.sel = 0;
		initComponents(); initEvents();
	}

	public QuestionLabelledSlider(String[] labs, String sel) {
		this.labs = labs;
		this.desc = null;
		this.sel = 0;
		// If sel is not found, or is null, the slider starts at index 0. A null element in labs
		// throws here.
		for (int i = 0; i < labs.length; i++) {
			if (labs[i].equals(sel)) {
				this.sel = i;
				break;
			}
		}
		initComponents(); initEvents();
	}

	public QuestionLabelledSlider(String desc, String[] labs) {
		this.labs = labs;
		this.desc = desc;
		this.sel = 0;
		initComponents(); initEvents();
	}

	public QuestionLabelledSlider(String desc, String[] labs, String sel) {
		this.labs = labs;
		this.desc = desc;
		this.sel = 0;
		for (int i = 0; i < labs.length; i++) {
			if (labs[i].equals(sel)) {
				this.sel = i;
				break;
			}
		}
		initComponents(); initEvents();
	}

	private void initComponents() {
		int rows = 1 + ((desc != null) ? 1 : 0);
		setLayout(new GridLayout(rows, 1, 0, 4));
		if (desc != null) {
			description = new Label(formatDescription());
			add(description);
		}
		// the reachable maximum is maximum - visible, so use labs.length to reach the last label
		slider = new Scrollbar(Scrollbar.HORIZONTAL, sel, 1, 0, labs.length);
		add(slider);
	}

	private void initEvents() {
		slider.addAdjustmentListener(e -> {
			// sel follows the slider, so getAnswer always reflects the latest position.
			sel = slider.getValue();
			if (description != null) {
				description.setText(formatDescription());
			}
		});
	}

	private String formatDescription() {
		return desc.replace("%value", labs[sel]);
	}

	@Override
	public boolean isCurrentlyValid() {
		return true;
	}

	@Override
	public String getAnswer() {
		return labs[sel];
	}

	public int getAnswerIndex() {
		return sel;
	}
}
