package eu.lorrelia.fdaq.transform;

/**
 * The Class TurboRegAPIArgument.
 */
class TurboRegAPIArgument {

	/** The command. */
	private String command = "";

	/** The in operation. */
	private boolean inOperation = false;

	/** The transformation set. */
	private boolean transformationSet = false;

	/** The hidden output. */
	private boolean hiddenOutput = false;

	/**
	 * Adds the file with the given absolute path.
	 *
	 * @param path the path
	 * @param xMin the x min
	 * @param yMin the y min
	 * @param xMax the x max
	 * @param yMax the y max
	 * @return the TurboReg API argument
	 */
	public TurboRegAPIArgument addFile(String path, int xMin, int yMin, int xMax, int yMax) {
		// The path is quoted so that paths containing spaces stay one argument. The four numbers
		// are the crop corners.
		command += String.format(" -file \"%s\" %d %d %d %d", path, xMin, yMin, xMax, yMax);
		return this;
	}

	/**
	 * Adds the file with the given absolute path.
	 *
	 * @param path the path
	 * @param xOffset the x offset
	 * @param yOffset the y offset
	 * @return the TurboReg API argument
	 */
	public TurboRegAPIArgument addFile(String path, int xOffset, int yOffset) {
		command += String.format(" -file \"%s\" %d %d", path, xOffset, yOffset);
		return this;
	}

	/**
	 * Start the transformation operation.
	 *
	 * @return the TurboReg API argument
	 */
	public TurboRegAPIArgument startTransform() {
		return startOperation("transform");
	}

	/**
	 * Start the align operation.
	 *
	 * @return the TurboReg API argument
	 */
	public TurboRegAPIArgument startAlign() {
		return startOperation("align");
	}

	/**
	 * Start an operation.
	 *
	 * @param operation the operation
	 * @return the TurboReg API argument
	 */
	private TurboRegAPIArgument startOperation(String operation) {
		// A command holds exactly one operation, either transform or align.
		if (inOperation) {
			throw new RuntimeException("Unexpected second operation: " + operation);
		}
		inOperation = true;
		command += " -" + operation;
		return this;
	}

	/**
	 * Sets the transformation.
	 *
	 * @param transformation the transformation
	 * @return the TurboReg API argument
	 */
	public TurboRegAPIArgument setTransformation(String transformation) {
		if (transformationSet) {
			throw new RuntimeException("Unexpected second transformation: " + transformation);
		}
		// The transformation flag must come after the operation flag in the command string.
		if (!inOperation) {
			throw new RuntimeException("Operation not set for transformation: " + transformation);
		}
		transformationSet = true;
		command += " -" + transformation;
		return this;
	}

	/**
	 * Adds the anchor points.
	 *
	 * @param points the points
	 * @return the TurboReg API argument
	 */
	public TurboRegAPIArgument addPoints(double... points) {
		// Points belong to the transformation, so they may only follow it. Each value is written
		// with Double.toString.
		if (!transformationSet) {
			throw new RuntimeException("Transformation not set, can't add points");
		}
		for (double point : points) {
			command += " " + point;
		}
		return this;
	}

	/**
	 * Hide output image.
	 *
	 * @return the TurboReg API argument
	 */
	public TurboRegAPIArgument hideOutput() {
		// Idempotent, so the flag appears at most once.
		if (hiddenOutput) {
			return this;
		}
		hiddenOutput = true;
		command += " -hideOutput";
		return this;
	}

	/**
	 * Gets the generated command.
	 *
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}

}
