package eu.lorrelia.fdaq.awtext;

import java.awt.Panel;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Base class meant to be extended by any other class prompting a question to the user through
 * a dialog window. In addition to the getter of the user's answer, if needed, this class allows
 * to inform the dialog window about any modification of the validity of the input by defining
 * the methods {@code addValidityListener}, {@code notifyChangeOfValidity} and
 * {@code isCurrentlyValid}.
 */
public class Question<T> extends Panel {

	/** List of <code>Consumer</code> to be fired when a change of validitiy is observed */
	private List<Consumer<Boolean>> validityListeners = new ArrayList<>();

	/**
	 * Add a listener which will be notified each time a change of validity is observed. The
	 * user's answer is valid if the consumer receives {@code true}.
	 *
	 * @param validator listener notifying the change of validity of the user's input
	 */
	public void addValidityListener(Consumer<Boolean> validator) {
		// Listeners are called in registration order, and a consumer added twice is notified
		// twice.
		validityListeners.add(validator);
	}

	/**
	 * Notify current validity of the user's answer to any attached
	 * <code>Consumer</code>'s through the {@code addValidityListener} method.
	 * Boolean {@code true} indicates that the user's input is valid and so that a previously
	 * invalidated dialog window should be validated.
	 *
	 * @param isValid whether the user's answer is valid
	 */
	public void notifyChangeOfValidity(boolean isValid) {
		// Notifies on every call, even if validity is unchanged; subclasses decide when to call
		// it.
		validityListeners.forEach(v -> v.accept(isValid));
	}

	/**
	 * Method meant to be overridden with code checking whether the user inputted a valid
	 * answer.
	 *
	 * @return {@code true} if the user's input is valid and {@code false} otherwise.
	 */
	public boolean isCurrentlyValid() {
		// The base class throws on every call, so each subclass must override this and getAnswer.
		throw new UnsupportedOperationException("This method must be overidden");
	}

	/**
	 * Getter of the user's answer, meant to be overridden.
	 *
	 * @return the user's answer
	 */
	public T getAnswer() {
		throw new UnsupportedOperationException("This method must be overidden");
	}
}
