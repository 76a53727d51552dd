/*
 * An ImageJ plugin window that binds to the image active when it is built and lets the user size,
 * display, filter, cluster, import and export 5D crop regions of that image. The constructor
 * creates a CropperAssistantProcessor, which holds the regions, and a CropperAssistantDisplay,
 * which draws them on the image. It seeds the display with default sizes before the AWT panel is
 * built, because initComponents reads those values back. Control changes are pushed to the display
 * or processor through listeners wired in initEvents. The frame also listens to both objects, so
 * image closure, title changes and region changes flow back into the panel. File work goes through
 * CropperAssistantIO.
 */
package eu.lorrelia.fdaq.generate.cropperassistant;

import eu.lorrelia.fdaq.awtext.NumericField;
import eu.lorrelia.fdaq.awtext.PromptDialog;
import eu.lorrelia.fdaq.awtext.QuestionBoolean;
import eu.lorrelia.fdaq.awtext.QuestionField;
import eu.lorrelia.fdaq.awtext.QuestionLabelledSlider;
import eu.lorrelia.fdaq.awtext.Separator;
import eu.lorrelia.fdaq.imagejext.Dimensions5D;
import eu.lorrelia.fdaq.imagejext.Position5D;
import eu.lorrelia.fdaq.imagejext.Region5D;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GUI;
import ij.gui.ImageWindow;
import ij.gui.YesNoCancelDialog;
import ij.measure.Calibration;
import ij.plugin.frame.PlugInFrame;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Acts as both display and processor listener, so it gets imageClosed, imageUpdated and
 * regionsUpdated callbacks from the two objects it creates.
 */
public class Cropper_Assistant extends PlugInFrame implements CropperAssistantDisplayListener,
		CropperAssistantProcessorListener {

	/**
	 * Error texts go to IJ.error; the ones containing %s are filled through String.format with an
	 * exception message or the unknown menu command.
	 */
	private static final String ERROR_MANDATORY_COLUMNS = "The columns X and Y are mandatory, missing: %s";
	private static final String ERROR_CSV_UNREACHABLE = "Unable to load CSV file: not reachable.";
	private static final String ERROR_INPUT_EXCEPTION = "Unable to read the file.";

	private static final String ERROR_UNKNOWN_TOOL = "Unknown tool: %s";
	private static final String ERROR_NO_REGIONS_TO_EXPORT = "There is no regions to export.";
	private static final String ERROR_NOT_ENOUGH_REGIONS = "At least two valid regions are needed to run this command.";
	private static final String ERROR_NO_REGION_SELECTED = "No region selected. Select a region in montage and try again.";
	private static final String ERROR_NOTHING_TO_DO = "Nothing to do.";
	private static final String ERROR_CANNOT_SAVE_CSV = "Unable to save CSV file.";

	private static final String WINDOW_TITLE = "Cropper Assistant";
	private static final String LABEL_ATTACH_IMAGE = "Attached to image:";
	private static final String LABEL_AXIS_SETTINGS = "Dimensions:";
	private static final String LABEL_AXIS_X = "X";
	private static final String LABEL_AXIS_Y = "Y";
	private static final String LABEL_AXIS_C = "C";
	private static final String LABEL_AXIS_Z = "Z";
	private static final String LABEL_AXIS_T = "T";
	private static final String LABEL_PROJECTION = "Projection:";
	private static final String LABEL_ORDER = "Montage order:";
	private static final String LABEL_BORDERWIDTH = "Border width (px):";
	private static final String LABEL_EXPORT = "Export";
	/**
	 * The tool labels below double as the popup menu's action commands, so runUserAction matches
	 * on these same constants and the two must stay in step.
	 */
	private static final String LABEL_TOOLS = "Tools \u00bb";
	private static final String LABEL_CLOSE = "Close";

	private static final String LABEL_SHOW_REGIONS = "Show regions:";
	private static final String LABEL_CONFLICTING_REGION_TITLE = "Conflicting regions";
	private static final String LABEL_CONFLICTING_REGION_MESSAGE =
			"Do you want to replace the existing regions or merge them?";
	private static final String LABEL_MERGE = "Merge";
	private static final String LABEL_REPLACE = "Replace";

	private static final String QUESTION_SPATIAL_RADIUS = "Spatial radius: ";
	private static final String QUESTION_TEMPORAL_RADIUS = "Temporal distance: ";
	private static final String QUESTION_CHROMATIC_RADIUS = "Channel difference: ";
	private static final String QUESTION_CLUSTER_FRAMES = "Cluster in time";
	private static final String QUESTION_CLUSTER_CHANNELS = "Cluster across channels";

	private static final String QUESTION_EXPORT_MONTAGE = "Export montage";
	private static final String QUESTION_EXPORT_REGIONS = "Export regions";
	private static final String QUESTION_EXPORT_CSV = "Export CSV";

	/**
	 * The imageTitle label's setText override shortens titles longer than this to a head, "..."
	 * and a tail.
	 */
	private static final int IMAGE_TITLE_MAX_CHARS = 30;
	private static final String ACTION_SELECT_CLUSTER = "Select cluster...";
	private static final String ACTION_MERGE_POINTS = "Merge points...";
	private static final String ACTION_CLEAN_UP = "Remove disabled regions";
	private static final String ACTION_DISABLE_MULTIPLE = "Disable multiple regions...";
	private static final String ACTION_LOAD_CSV = "Load CSV...";

	/**
	 * These texts are matched in the showRegions item listener and mapped one by one to
	 * CropperAssistantDisplay display-mode constants.
	 */
	private static final String SHOW_NONE = "No";
	private static final String SHOW_POINT = "As points";
	private static final String SHOW_BOX = "As boxes";
	private static final String SHOW_ELLIPSOID = "As ellipsoids";
	private static final int DEFAULT_REGION_LATERAL_SIZE = 50;
	private static final int DEFAULT_REGION_DEPTH_SIZE = 10;
	private static final int DEFAULT_REGION_TIME_SIZE = 1;
	/**
	 * Zero means "use every channel of the image", as resolved in the constructor.
	 */
	private static final int DEFAULT_REGION_CHANNEL_SIZE = 0;
	private static final int DEFAULT_PROJECTION = CropperAssistantDisplay.PROJECT_Z;
	/**
	 * The selected string is handed unchanged to processor.setRegionOrder, and montageOrder.select
	 * uses the processor's current order to preselect one of these items.
	 */
	private static final String[] MONTAGE_ORDERS = {"TZCYX", "TCZYX", "CTZYX", "ZTCYX", "ZCTYX", "CZTYX"};

	private Label imageTitle;
	private Label showRegionLabel = new Label();
	private Choice showRegions = new Choice();

	private Button export = new Button();
	private Button tools = new Button();
	private PopupMenu toolsMenu = new PopupMenu();
	private Button closePlugin = new Button();

	private NumericField regionWidth;
	private NumericField regionHeight;
	private NumericField regionChannels;
	private NumericField regionDepth;
	private NumericField regionTime;

	private Checkbox projectC = new Checkbox();
	private Checkbox projectZ = new Checkbox();
	private Checkbox projectT = new Checkbox();

	private Choice montageOrder = new Choice();
	private NumericField borderWidth;

	/**
	 * Evaluated in field initialisation, before the constructor body, so the frame stays bound to
	 * the image that was current when it opened.
	 */
	private final ImagePlus image = IJ.getImage();

	private final CropperAssistantProcessor processor;
	private final CropperAssistantDisplay display;

	/**
	 * Works out default region sizes from the image, builds the processor and display, then the
	 * UI, then registers, shows and places the frame.
	 */
	public Cropper_Assistant() {
		super(WINDOW_TITLE);

		// Extract default region width from image
		Calibration calibration = image.getCalibration();
		// The lateral size is clamped to the smaller image side; for a 40 x 300 image the default
		// 50 becomes 40.
		int lateralSize = DEFAULT_REGION_LATERAL_SIZE;
		if (lateralSize > image.getWidth() || lateralSize > image.getHeight())
			lateralSize = Math.min(image.getWidth(), image.getHeight());

		// Extract default region depth from image
		int depthSize = DEFAULT_REGION_DEPTH_SIZE;
		if (calibration.calibrated()) {
			// On calibrated images the lateral size is converted to calibrated X units and back to
			// raw Z slices, which gives the box a similar physical depth. For example, with pixel
			// width 0.2, pixel depth 1.0 and no origin offsets, 50 px gives 10 units and so 10
			// slices. The result is then clamped to the slice count.
			depthSize = (int) Math.round(calibration.getRawZ(calibration.getX(lateralSize)));
			if (depthSize > image.getNSlices())
				depthSize = image.getNSlices();
		}

		// Extract default channels from image
		int channelSize = DEFAULT_REGION_CHANNEL_SIZE;
		if (channelSize == 0)
			channelSize = image.getNChannels();

		// Default region time size
		int timeSize = DEFAULT_REGION_TIME_SIZE;

		// Create processor and its window
		processor = new CropperAssistantProcessor();
		// Dimensions and projection must be set on the display before initComponents, which seeds
		// the numeric fields and checkboxes from the display's getters.
		display = new CropperAssistantDisplay(processor, image);
		display.setRegionDimensions(
				new Dimensions5D(lateralSize, lateralSize, channelSize, depthSize, timeSize));
		display.setProjectedAxes(DEFAULT_PROJECTION);

		// Initialise panel
		initComponents();
		initEvents();

		// Link it to the image and display it
		WindowManager.addWindow(this);
		setResizable(false);
		setVisible(true);
		updateAllWindowsLocation(null);
	}

	/**
	 * Builds the whole AWT component tree and ends with pack(), so the frame has a real size
	 * before it is placed.
	 */
	private void initComponents() {
		// Create components
		Label attachedLabel = new Label(LABEL_ATTACH_IMAGE);
		Label dimensionsLabel = new Label(LABEL_AXIS_SETTINGS);
		Label xLabel = new Label(LABEL_AXIS_X);
		Label yLabel = new Label(LABEL_AXIS_Y);
		Label cLabel = new Label(LABEL_AXIS_C);
		Label zLabel = new Label(LABEL_AXIS_Z);
		Label tLabel = new Label(LABEL_AXIS_T);
		Label projectionLabel = new Label(LABEL_PROJECTION);
		Label orderLabel = new Label(LABEL_ORDER);
		Label borderLabel = new Label(LABEL_BORDERWIDTH);

		// Alignement of labels
		xLabel.setAlignment(Label.CENTER);
		yLabel.setAlignment(Label.CENTER);
		cLabel.setAlignment(Label.CENTER);
		zLabel.setAlignment(Label.CENTER);
		tLabel.setAlignment(Label.CENTER);
		projectionLabel.setAlignment(Label.RIGHT);
		orderLabel.setAlignment(Label.LEFT);
		borderLabel.setAlignment(Label.LEFT);

		// Create some separators
		Separator separatorLarge = new Separator(10, true);
		Separator separatorSmall = new Separator(4, true);
		Separator separatorHorizontal = new Separator(4, false);

		// Create label for image title that cannot be too large
		imageTitle = new Label() {

			// For a 40-character title, headLength is 15 and tailStart is 40 - 15 = 25. The label
			// shows characters 0 to 14, then "...", then characters 25 to 39, which is 33
			// characters.
			@Override
			public void setText(String text) {
				if (text.length() > IMAGE_TITLE_MAX_CHARS) {
					int headLength = IMAGE_TITLE_MAX_CHARS / 2;
					int tailStart = text.length() - (IMAGE_TITLE_MAX_CHARS - headLength);
					text = text.substring(0, headLength)
							+ "..."
							+ text.substring(tailStart);
				}
				super.setText(text);
			}

		};
		imageTitle.setText(image.getTitle());

		// Initialise projection check boxes (bit 1: Z, bit 2: C, bit 4: T)
		int projection = display.getProjectedAxes();
		// Each checkbox is ticked when its flag bit is set in the display's projection mask.
		projectZ.setState((projection & CropperAssistantDisplay.PROJECT_Z) != 0);
		projectC.setState((projection & CropperAssistantDisplay.PROJECT_C) != 0);
		projectT.setState((projection & CropperAssistantDisplay.PROJECT_T) != 0);

		// Create the display modes
		showRegionLabel.setText(LABEL_SHOW_REGIONS);
		showRegions.add(SHOW_NONE);
		showRegions.add(SHOW_POINT);
		showRegions.add(SHOW_BOX);
		showRegions.add(SHOW_ELLIPSOID);

		// Create the numeric fields for region dimensions
		Dimensions5D.Box5D box = display.getRegionDimensions().getBox();
		// The fields start from the display's box and are bounded from 1 up to the image's own
		// size on each axis.
		regionWidth = new NumericField(box.width, 0);
		regionHeight = new NumericField(box.height, 0);
		regionChannels = new NumericField(box.channels, 0);
		regionDepth = new NumericField(box.depth, 0);
		regionTime = new NumericField(box.time, 0);
		regionWidth.setMinValue(1);
		regionHeight.setMinValue(1);
		regionChannels.setMinValue(1);
		regionDepth.setMinValue(1);
		regionTime.setMinValue(1);
		regionWidth.setMaxValue(image.getWidth());
		regionHeight.setMaxValue(image.getHeight());
		regionChannels.setMaxValue(image.getNChannels());
		regionDepth.setMaxValue(image.getNSlices());
		regionTime.setMaxValue(image.getNFrames());

		// Create the montage order
		for (String order : MONTAGE_ORDERS)
			montageOrder.add(order);

		// Create the border width
		borderWidth = new NumericField(display.getBorderSize(), 0);
		borderWidth.setMinValue(0);
		borderWidth.setMaxValue(100);

		// Create the export button
		export.setLabel(LABEL_EXPORT);
		// Export starts enabled only when the processor already reports regions; regionsUpdated
		// keeps this in step afterwards.
		export.setEnabled(canExport());

		// Create the tools button
		toolsMenu.add(ACTION_CLEAN_UP);
		toolsMenu.add(ACTION_DISABLE_MULTIPLE);
		toolsMenu.add(ACTION_SELECT_CLUSTER);
		toolsMenu.add(ACTION_MERGE_POINTS);
		toolsMenu.add(ACTION_LOAD_CSV);
		tools.setLabel(LABEL_TOOLS);
		tools.add(toolsMenu);

		// Create the close button
		closePlugin.setLabel(LABEL_CLOSE);
		closePlugin.setForeground(Color.RED);

		// Create the full panel
		Panel panel = new Panel() {
			// A fixed 10 px margin is returned on all four sides of the main panel.
			@Override
			public Insets getInsets() {
				return new Insets(10, 10, 10, 10);
			}
		};
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// Add image name
		panel.add(attachedLabel);
		// Separators are duplicated because an AWT component can belong to only one container, and
		// adding the same instance again would move it. The three originals are used once each at
		// the end of the layout.
		panel.add(separatorSmall.duplicate());
		panel.add(imageTitle);
		panel.add(separatorLarge.duplicate());

		// Add dispay modes
		panel.add(showRegionLabel);
		panel.add(separatorSmall.duplicate());
		panel.add(showRegions);
		panel.add(separatorLarge.duplicate());

		// Create dimensions panel
		Panel dimensionsPanel = new Panel();
		dimensionsPanel.setLayout(new BoxLayout(dimensionsPanel, BoxLayout.X_AXIS));

		// Create region dimensions panel
		Panel xyPanel = new Panel();
		xyPanel.setLayout(new BoxLayout(xyPanel, BoxLayout.Y_AXIS));

		// Add width and height
		Panel xyRowPanel = new Panel();
		xyRowPanel.setLayout(new BoxLayout(xyRowPanel, BoxLayout.X_AXIS));
		{
			// Create X panel
			Panel xPanel = new Panel();
			xPanel.setLayout(new BoxLayout(xPanel, BoxLayout.Y_AXIS));
			xPanel.add(xLabel);
			xPanel.add(separatorSmall.duplicate());
			xPanel.add(regionWidth);

			// Create Y panel
			Panel yPanel = new Panel();
			yPanel.setLayout(new BoxLayout(yPanel, BoxLayout.Y_AXIS));
			yPanel.add(yLabel);
			yPanel.add(separatorSmall.duplicate());
			yPanel.add(regionHeight);

			// Append both
			xyRowPanel.add(xPanel);
			xyRowPanel.add(separatorHorizontal.duplicate());
			xyRowPanel.add(yPanel);
		}

		// Add everything to the panels
		xyPanel.add(xyRowPanel);
		xyPanel.add(separatorSmall.duplicate());
		xyPanel.add(projectionLabel);
		dimensionsPanel.add(xyPanel);

		// Add other dimensions
		if (regionChannels.getMinValue() != regionChannels.getMaxValue()) {
			// Initialise inner panel
			Panel channelPanel = new Panel();
			channelPanel.setLayout(new BoxLayout(channelPanel, BoxLayout.Y_AXIS));

			// Create C panel
			channelPanel.add(cLabel);
			channelPanel.add(separatorSmall.duplicate());
			channelPanel.add(regionChannels);
			channelPanel.add(separatorSmall.duplicate());
			channelPanel.add(projectC);

			// Append channel panel
			dimensionsPanel.add(separatorHorizontal.duplicate());
			dimensionsPanel.add(channelPanel);
		}
		if (regionDepth.getMinValue() != regionDepth.getMaxValue()) {
			// Initialise inner panel
			Panel depthPanel = new Panel();
			depthPanel.setLayout(new BoxLayout(depthPanel, BoxLayout.Y_AXIS));

			// Create Z panel
			depthPanel.add(zLabel);
			depthPanel.add(separatorSmall.duplicate());
			depthPanel.add(regionDepth);
			depthPanel.add(separatorSmall.duplicate());
			depthPanel.add(projectZ);

			// Append depth panel
			dimensionsPanel.add(separatorHorizontal.duplicate());
			dimensionsPanel.add(depthPanel);
		}
		if (regionTime.getMinValue() != regionTime.getMaxValue()) {
			// Initialise inner panel
			Panel timePanel = new Panel();
			timePanel.setLayout(new BoxLayout(timePanel, BoxLayout.Y_AXIS));

			// Create T panel
			timePanel.add(tLabel);
			timePanel.add(separatorSmall.duplicate());
			timePanel.add(regionTime);
			timePanel.add(separatorSmall.duplicate());
			timePanel.add(projectT);

			// Append time panel
			dimensionsPanel.add(separatorHorizontal.duplicate());
			dimensionsPanel.add(timePanel);
		}

		// Append to primary panel
		panel.add(dimensionsLabel);
		panel.add(separatorSmall.duplicate());
		panel.add(dimensionsPanel);
		panel.add(separatorLarge.duplicate());

		// Create montage order
		Panel orderPanel = new Panel();
		orderPanel.setLayout(new BoxLayout(orderPanel, BoxLayout.X_AXIS));
		orderPanel.add(orderLabel);
		orderPanel.add(separatorHorizontal.duplicate());
		orderPanel.add(montageOrder);
		panel.add(orderPanel);
		panel.add(separatorLarge.duplicate());

		// Create border width
		Panel borderPanel = new Panel();
		borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.X_AXIS));
		borderPanel.add(borderLabel);
		borderPanel.add(separatorHorizontal.duplicate());
		borderPanel.add(borderWidth);
		panel.add(borderPanel);
		panel.add(separatorLarge);

		// Create the buttons
		Panel buttonPanel = new Panel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(export);
		buttonPanel.add(separatorHorizontal);
		buttonPanel.add(tools);
		panel.add(buttonPanel);
		panel.add(separatorSmall); // Separator between export and close
		panel.add(closePlugin);

		// Add everything to the window
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(panel);
		pack();
	}

	/**
	 * Wires each control to the display or processor, then registers this frame as a listener of
	 * both so changes flow back into the panel.
	 */
	private void initEvents() {
		// General display
		showRegions.select(display.getRegionDisplayMode()); // Fill default value
		// Only these four labels are mapped, and a selection leaves the other display settings
		// untouched.
		showRegions.addItemListener(e -> {
			if (showRegions.getSelectedItem().equals(SHOW_NONE)) {
				display.setRegionDisplayMode(CropperAssistantDisplay.SHOW_NONE);

			} else if (showRegions.getSelectedItem().equals(SHOW_POINT)) {
				display.setRegionDisplayMode(CropperAssistantDisplay.SHOW_CROSS);

			} else if (showRegions.getSelectedItem().equals(SHOW_BOX)) {
				display.setRegionDisplayMode(CropperAssistantDisplay.SHOW_BOX);

			} else if (showRegions.getSelectedItem().equals(SHOW_ELLIPSOID)) {
				display.setRegionDisplayMode(CropperAssistantDisplay.SHOW_ELLIPSOID);
			}
		});

		// Region dimensions
		FocusAdapter regionFocusListener = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				Cropper_Assistant.this.updateRegionDimensions();
			}
		};
		regionWidth.addFocusListener(regionFocusListener);
		regionHeight.addFocusListener(regionFocusListener);
		regionDepth.addFocusListener(regionFocusListener);
		regionChannels.addFocusListener(regionFocusListener);
		regionTime.addFocusListener(regionFocusListener);
		regionWidth.addActionListener(e -> Cropper_Assistant.this.updateRegionDimensions());
		regionHeight.addActionListener(e -> Cropper_Assistant.this.updateRegionDimensions());
		regionDepth.addActionListener(e -> Cropper_Assistant.this.updateRegionDimensions());
		regionChannels.addActionListener(e -> Cropper_Assistant.this.updateRegionDimensions());
		regionTime.addActionListener(e -> Cropper_Assistant.this.updateRegionDimensions());

		// Projection modes
		projectC.addItemListener(e -> Cropper_Assistant.this.updateProjection());
		projectZ.addItemListener(e -> Cropper_Assistant.this.updateProjection());
		projectT.addItemListener(e -> Cropper_Assistant.this.updateProjection());

		// Montage order
		montageOrder.select(processor.getRegionOrder()); // Fill default value
		// Montage order changes go straight to the processor, not to the display.
		montageOrder.addItemListener(e -> processor.setRegionOrder(montageOrder.getSelectedItem()));

		// Montage options
		FocusAdapter borderFocusListener = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				Cropper_Assistant.this.updateBorderWidth();
			}
		};
		borderWidth.addFocusListener(borderFocusListener);
		borderWidth.addActionListener(e -> Cropper_Assistant.this.updateBorderWidth());

		// Export button
		export.addActionListener(e -> exportRegions());

		// Tools button
		tools.addActionListener(e -> toolsMenu.show(tools, tools.getWidth() + 5, 0));
		// The action command is the clicked item's label, as added in initComponents.
		toolsMenu.addActionListener(e -> runUserAction(e.getActionCommand()));

		// Close button
		closePlugin.addActionListener(e -> close());

		// Add the standard events
		display.addCropperAssistantDisplayListener(this);
		processor.addCropperAssistantListener(this);
	}

	/**
	 * Places the image window and this frame side by side, with the frame 5 px to the left of the
	 * image. With null, the image window is centred first and the frame is placed beside it. With
	 * this frame, the image is moved to its right. With an ImageWindow, the display repositions
	 * first and the frame follows the image. Any other window is ignored.
	 */
	private void updateAllWindowsLocation(Window window) {
		if (window == null) {
			// Scenario is the opening
			GUI.center(image.getWindow());
			display.updateWindowsLocation(null);
			setLocation(image.getWindow().getX() - this.getWidth() - 5, image.getWindow().getY());

		} else if (window == this) {
			// Scenario is when CA is on top
			image.getWindow().setLocation(this.getX() + this.getWidth() + 5, this.getY());
			display.updateWindowsLocation(null);

		} else if (window instanceof ImageWindow) {
			// Scenario is when the image is on top
			display.updateWindowsLocation((ImageWindow) window);
			setLocation(image.getWindow().getX() - this.getWidth() - 5, image.getWindow().getY());
		}
	}

	/**
	 * The display and processor are shut down before the frame is closed.
	 */
	@Override
	public void close() {
		display.close();
		processor.close();

		super.close();
	}

	/**
	 * Close everything if the image is closed.
	 * 
	 * @param event Event
	 */
	@Override
	public void imageClosed(CropperAssistantEvent event) {
		close();
	}

	@Override
	public void imageUpdated(CropperAssistantEvent event) {
		// Calls the truncating setText, so long renamed titles are shortened too.
		imageTitle.setText(image.getTitle());
	}

	@Override
	public void regionsUpdated(CropperAssistantEvent event) {
		export.setEnabled(canExport());
	}

	private boolean canExport() {
		return processor.getNumberOfRegions(false) > 0;
	}

	/**
	 * Builds a Dimensions5D from the five fields in width, height, channels, depth, time order,
	 * the same order the constructor uses. Each field falls back to the display's current value on
	 * that axis. The display is updated only when the result differs.
	 */
	private void updateRegionDimensions() {
		// Read current dimensions
		Dimensions5D regionDimensions = display.getRegionDimensions();
		Dimensions5D dimensions = new Dimensions5D(regionWidth.getIntValueOr(regionDimensions.getWidth()),
				regionHeight.getIntValueOr(regionDimensions.getHeight()),
				regionChannels.getIntValueOr(regionDimensions.getChannels()),
				regionDepth.getIntValueOr(regionDimensions.getDepth()),
				regionTime.getIntValueOr(regionDimensions.getTime()));

		if (regionDimensions.equals(dimensions))
			return;

		display.setRegionDimensions(dimensions);
	}

	/**
	 * Adds one flag per ticked box, which works as a bitwise OR because each constant is a
	 * separate bit. Ticking Z and T gives PROJECT_Z + PROJECT_T. The display is updated only if
	 * the mask changed.
	 */
	private void updateProjection() {
		// Read current projection (bit 1: Z, bit 2: C, bit 4: T)
		int projection = 0;
		if (projectC.getState())
			projection += CropperAssistantDisplay.PROJECT_C;
		if (projectZ.getState())
			projection += CropperAssistantDisplay.PROJECT_Z;
		if (projectT.getState())
			projection += CropperAssistantDisplay.PROJECT_T;

		if (projection == display.getProjectedAxes())
			return;

		display.setProjectedAxes(projection);
	}

	private void updateBorderWidth() {
		// Passes 1 as the fallback when the field cannot supply an integer. Unlike the other
		// update methods, this one pushes the value without comparing it to the current size.
		display.setBorderSize(borderWidth.getIntValueOr(1));
	}

	// CSV I/O
	public void loadCSVFile(File file) {
		try {
			// Check for existing regions
			if (processor.getNumberOfRegions(true) > 0) {
				// A dialog is opened to know if new regions should replace or be merged with the existing ones
				YesNoCancelDialog dialog = new YesNoCancelDialog(IJ.getInstance(), LABEL_CONFLICTING_REGION_TITLE,
						LABEL_CONFLICTING_REGION_MESSAGE, LABEL_REPLACE, LABEL_MERGE);
				if (dialog.cancelPressed())
					return;
				else if (dialog.yesPressed())
					processor.removeRegions(region -> true);
			}

			// Load the CSV
			Region5D[] regions = CropperAssistantIO.fromCSV(file, display.getRegionDimensions());
			processor.addRegions(regions);

		} catch (IllegalArgumentException e) {
			IJ.error(String.format(ERROR_MANDATORY_COLUMNS, e.getMessage()));

		} catch (FileNotFoundException e) {
			IJ.error(ERROR_CSV_UNREACHABLE);

		} catch (IOException e) {
			IJ.error(ERROR_INPUT_EXCEPTION);
		}
	}

	// Export
	private void exportRegions() {
		if (processor.getNumberOfRegions(false) == 0) {
			IJ.error(ERROR_NO_REGIONS_TO_EXPORT);
			return;
		}

		PromptDialog dialog = new PromptDialog(this, new QuestionBoolean(QUESTION_EXPORT_MONTAGE, true),
				new QuestionBoolean(QUESTION_EXPORT_REGIONS, true), new QuestionBoolean(QUESTION_EXPORT_CSV, true));

		dialog.setVisible(true);
		if (dialog.wasCancelled())
			return;

		boolean exportMontage = ((QuestionBoolean) dialog.getQuestion(0)).getAnswer();
		boolean exportRegionFiles = ((QuestionBoolean) dialog.getQuestion(1)).getAnswer();
		boolean exportCsv = ((QuestionBoolean) dialog.getQuestion(2)).getAnswer();

		// Unticking all three choices ends the export before any folder is asked for.
		if (!exportMontage && !exportRegionFiles && !exportCsv) {
			IJ.error(ERROR_NOTHING_TO_DO);
			return;
		}

		// Ask for the output folder
		JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}

			@Override
			public String getDescription() {
				return "Output folder";
			}
		});

		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			// Selected path
			File outputFolder = chooser.getSelectedFile().getAbsoluteFile();
			// The %% gives a literal % in the pattern, and the digit count is the length of the
			// region count. With 120 regions the pattern is "region%03d.tif", giving
			// region001.tif. Indices needing more digits simply print wider.
			String fileNamePattern = String.format("region%%0%dd.tif",
					Integer.toString(processor.getNumberOfRegions(false)).length());

			// Prepare the montage containers and iterate through the regions
			List<Region5D> montageRegions = new ArrayList<>();
			// Disabled regions are skipped, so the collected list and the files cover enabled
			// regions only.
			processor.forEachRegion(region -> {
				// Step 1: exclude disabled regions
				if (!region.isEnabled())
					return;

				// Step 2: remember regions
				if (exportMontage || exportCsv)
					montageRegions.add(region);

				// Step 3: output region
				if (exportRegionFiles) {
					// File numbers are the processor index plus one, so they keep their place in
					// the full list and leave gaps where disabled regions sit.
					int regionIndex = processor.getRegionIndex(region);
					CropperAssistantIO.toFile(new File(outputFolder, String.format(fileNamePattern, regionIndex + 1)),
							region, image);
				}
			});

			// Export montage if needed
			if (exportMontage)
				CropperAssistantIO.toMontage(new File(outputFolder, "montage.tif"),
						montageRegions.toArray(length -> new Region5D[length]), image);

			// Export CSV if needed
			if (exportCsv)
				try {
					CropperAssistantIO.toCSV(new File(outputFolder, "regions.csv"),
							montageRegions.toArray(length -> new Region5D[length]));

				} catch (IOException e) {
					IJ.error(ERROR_CANNOT_SAVE_CSV);
				}
		}
	}

	// Tools menu
	private void runUserAction(String action) {
		switch (action) {
			case ACTION_CLEAN_UP:
				actionCleanUp();
				break;

			case ACTION_DISABLE_MULTIPLE:
				actionDisableMultiple();
				break;

			case ACTION_SELECT_CLUSTER:
				actionSelectCluster();
				break;

			case ACTION_MERGE_POINTS:
				actionMergePoints();
				break;

			case ACTION_LOAD_CSV:
				actionLoadCSV();
				break;

			default:
				IJ.error(String.format(ERROR_UNKNOWN_TOOL, action));
		}
	}

	/**
	 * Removes every region whose enabled flag is off.
	 */
	private void actionCleanUp() {
		processor.removeRegions(region -> !region.isEnabled());
	}

	/**
	 * Offers one slider per axis listing the distinct region coordinates, and disables every
	 * region that matches any chosen value. Needs at least two regions.
	 */
	private void actionDisableMultiple() {
		if (processor.getNumberOfRegions(false) <= 1) {
			IJ.error(ERROR_NOT_ENOUGH_REGIONS);
			return;
		}

		// Gets all the options for each axis
		SortedSet<Integer> xValues = new TreeSet<>();
		SortedSet<Integer> yValues = new TreeSet<>();
		SortedSet<Integer> cValues = new TreeSet<>();
		SortedSet<Integer> zValues = new TreeSet<>();
		SortedSet<Integer> tValues = new TreeSet<>();
		// TreeSets keep each axis's values distinct and sorted ascending, so slider positions line
		// up with the array indexes below.
		processor.forEachRegion(region -> {
			Position5D position = region.getPosition();
			xValues.add(position.getX());
			yValues.add(position.getY());
			cValues.add(position.getC());
			zValues.add(position.getZ());
			tValues.add(position.getT());
		});

		// Create the matching lists
		Integer[] integersX = xValues.toArray(length -> new Integer[length]);
		Integer[] integersY = yValues.toArray(length -> new Integer[length]);
		Integer[] integersC = cValues.toArray(length -> new Integer[length]);
		Integer[] integersZ = zValues.toArray(length -> new Integer[length]);
		Integer[] integersT = tValues.toArray(length -> new Integer[length]);
		// Index 0 of each option list is "no". X and Y values are shown as raw pixels, while C, Z
		// and T are shown with one added, which makes them 1-based.
		String[] xOptions =
				Stream.concat(Stream.of("no"), Arrays.stream(integersX).map(String::valueOf))
						.toArray(length -> new String[length]);
		String[] yOptions =
				Stream.concat(Stream.of("no"), Arrays.stream(integersY).map(String::valueOf))
						.toArray(length -> new String[length]);
		String[] cOptions =
				Stream.concat(Stream.of("no"), Arrays.stream(integersC).map(i -> String.valueOf(i + 1)))
						.toArray(length -> new String[length]);
		String[] zOptions =
				Stream.concat(Stream.of("no"), Arrays.stream(integersZ).map(i -> String.valueOf(i + 1)))
						.toArray(length -> new String[length]);
		String[] tOptions =
				Stream.concat(Stream.of("no"), Arrays.stream(integersT).map(i -> String.valueOf(i + 1)))
						.toArray(length -> new String[length]);

		// Prepare for questions...
		PromptDialog dialog = new PromptDialog(this);
		// An axis gets a slider only if it has at least two distinct values, that is "no" plus two
		// or more entries.
		if (xOptions.length > 2)
			dialog.addQuestion(new QuestionLabelledSlider("Disable X values: %value", xOptions));
		if (yOptions.length > 2)
			dialog.addQuestion(new QuestionLabelledSlider("Disable Y values: %value", yOptions));
		if (cOptions.length > 2)
			dialog.addQuestion(new QuestionLabelledSlider("Disable C values: %value", cOptions));
		if (zOptions.length > 2)
			dialog.addQuestion(new QuestionLabelledSlider("Disable Z values: %value", zOptions));
		if (tOptions.length > 2)
			dialog.addQuestion(new QuestionLabelledSlider("Disable T values: %value", tOptions));
		dialog.setVisible(true);
		if (dialog.wasCancelled())
			return;

		// Get the selected options
		int questionIndex = 0;
		int xIndex = xOptions.length > 2
				? ((QuestionLabelledSlider) dialog.getQuestion(questionIndex++)).getAnswerIndex()
				: 0;
		int yIndex = yOptions.length > 2
				? ((QuestionLabelledSlider) dialog.getQuestion(questionIndex++)).getAnswerIndex()
				: 0;
		int cIndex = cOptions.length > 2
				? ((QuestionLabelledSlider) dialog.getQuestion(questionIndex++)).getAnswerIndex()
				: 0;
		int zIndex = zOptions.length > 2
				? ((QuestionLabelledSlider) dialog.getQuestion(questionIndex++)).getAnswerIndex()
				: 0;
		int tIndex = tOptions.length > 2
				? ((QuestionLabelledSlider) dialog.getQuestion(questionIndex++)).getAnswerIndex()
				: 0;

		// Use the positions to disable regions
		processor.forEachRegion(region -> {
			Position5D position = region.getPosition();
			if (xIndex > 0 && position.getX() == integersX[xIndex - 1])
				region.setEnabled(false);
			if (yIndex > 0 && position.getY() == integersY[yIndex - 1])
				region.setEnabled(false);
			if (cIndex > 0 && position.getC() == integersC[cIndex - 1])
				region.setEnabled(false);
			if (zIndex > 0 && position.getZ() == integersZ[zIndex - 1])
				region.setEnabled(false);
			if (tIndex > 0 && position.getT() == integersT[tIndex - 1])
				region.setEnabled(false);
		});

		// The display must be completely refreshed
		display.regionsUpdated(new CropperAssistantEvent());
	}

	/**
	 * Clusters around the region currently selected in the montage. It needs at least two regions
	 * and a selection.
	 */
	private void actionSelectCluster() {
		if (processor.getNumberOfRegions(false) <= 1) {
			IJ.error(ERROR_NOT_ENOUGH_REGIONS);
			return;
		}

		if (processor.getSelectedRegionIndex() < 0) {
			IJ.error(ERROR_NO_REGION_SELECTED);
			return;
		}

		// Question indexes are 0 spatial radius in image units, 1 time toggle, 2 temporal
		// distance, 3 channel toggle and 4 channel difference. The channel difference defaults to
		// the image's channel count.
		PromptDialog dialog = new PromptDialog(this,
				new QuestionField(QUESTION_SPATIAL_RADIUS, "1.0", image.getCalibration().getUnit(),
						QuestionField.NumericPredicateFactory.nonNegativeDouble()),
				new QuestionBoolean(QUESTION_CLUSTER_FRAMES, false),
				new QuestionField(QUESTION_TEMPORAL_RADIUS, "0", image.getCalibration().getTimeUnit(),
						QuestionField.NumericPredicateFactory.nonNegativeDouble()),
				new QuestionBoolean(QUESTION_CLUSTER_CHANNELS, false),
				new QuestionField(QUESTION_CHROMATIC_RADIUS, "" + image.getNChannels(), "channel(s)",
						QuestionField.NumericPredicateFactory.nonNegativeInteger()));
		dialog.setVisible(true);
		if (dialog.wasCancelled())
			return;

		boolean clusterInTime = ((QuestionBoolean) dialog.getQuestion(1)).getAnswer();
		boolean clusterAcrossChannels = ((QuestionBoolean) dialog.getQuestion(3)).getAnswer();
		// When a toggle is off, its radius is replaced by -1 instead of the typed value.
		processor.cluster(((QuestionField) dialog.getQuestion(0)).getAnswerAsDouble(),
				clusterInTime ? ((QuestionField) dialog.getQuestion(2)).getAnswerAsDouble() : -1,
				clusterAcrossChannels ? ((QuestionField) dialog.getQuestion(4)).getAnswerAsInt() : -1,
				image.getCalibration(), false);
	}

	/**
	 * Same parameters as clustering, but without toggles or a selection requirement, so all three
	 * radii are always passed.
	 */
	private void actionMergePoints() {
		if (processor.getNumberOfRegions(false) <= 1) {
			IJ.error(ERROR_NOT_ENOUGH_REGIONS);
			return;
		}

		PromptDialog dialog = new PromptDialog(this,
				new QuestionField(QUESTION_SPATIAL_RADIUS, "1.0", image.getCalibration().getUnit(),
						QuestionField.NumericPredicateFactory.nonNegativeDouble()),
				new QuestionField(QUESTION_TEMPORAL_RADIUS, "0", image.getCalibration().getTimeUnit(),
						QuestionField.NumericPredicateFactory.nonNegativeDouble()),
				new QuestionField(QUESTION_CHROMATIC_RADIUS, "" + image.getNChannels(), "channel(s)",
						QuestionField.NumericPredicateFactory.nonNegativeInteger()));
		dialog.setVisible(true);
		if (dialog.wasCancelled())
			return;

		// Question indexes here are 0 spatial radius, 1 temporal distance and 2 channel
		// difference.
		processor.merge(((QuestionField) dialog.getQuestion(0)).getAnswerAsDouble(),
				((QuestionField) dialog.getQuestion(1)).getAnswerAsDouble(),
				((QuestionField) dialog.getQuestion(2)).getAnswerAsInt(),
				image.getCalibration(), false);
	}

	/**
	 * Lets the user pick a CSV file and hands it to loadCSVFile, which asks how to handle existing
	 * regions.
	 */
	private void actionLoadCSV() {
		// Ask for the CSV file
		JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				// Directories are accepted so the user can browse, and the .csv test ignores case.
				return f.isDirectory() || f.getName().toLowerCase().endsWith(".csv");
			}

			@Override
			public String getDescription() {
				return "CSV File";
			}
		});

		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			// Load CSV
			File csvFile = new File(chooser.getSelectedFile().getAbsolutePath());
			loadCSVFile(csvFile);
		}
	}

}
