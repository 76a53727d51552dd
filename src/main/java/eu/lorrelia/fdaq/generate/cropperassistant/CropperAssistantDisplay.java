/*
 * Keeps three views in step: the source image with region markers drawn over it, a montage with
 * one cell per region, and a single-row strip that shows each z-slice of the selected region.
 * Point ROIs placed on the source create regions or move the selected one. Clicks on the source or
 * montage select a region, or toggle it if it is already selected, and clicks on the strip set the
 * selected region's z. Image, ROI, processor and mouse events all end in refreshCanvas, which
 * redraws source overlays, then the strip, then the montage. Two fields are shared across these
 * paths: hoverIndex, and the ignoreNextRoiUpdate flag that keeps the display's own ROI changes
 * from re-entering roiModified.
 */
package eu.lorrelia.fdaq.generate.cropperassistant;

import eu.lorrelia.fdaq.imagejext.Dimensions5D;
import eu.lorrelia.fdaq.imagejext.Position5D;
import eu.lorrelia.fdaq.imagejext.Region5D;
import eu.lorrelia.fdaq.javaext.Pair;

import ij.CompositeImage;
import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.gui.RoiListener;
import ij.io.FileInfo;
import ij.measure.Calibration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CropperAssistantDisplay implements ImageListener, RoiListener, CropperAssistantProcessorListener {
	/**
	 * Bit flags that are OR-ed into projectedAxes. For example, PROJECT_Z | PROJECT_T = 5
	 * collapses depth and time to 1 in the montage cells.
	 */
	public static final int PROJECT_Z = 1;
	public static final int PROJECT_C = 2;
	public static final int PROJECT_T = 4;
	
	/**
	 * Chooses how a collapsed axis is folded. SINGLE copies only the plane at the region's own
	 * position, MAX keeps the per-pixel maximum, and AVERAGE sums the pixels and then divides.
	 */
	public static final int PROJECTION_SINGLE = 0;
	public static final int PROJECTION_MAX = 1;
	public static final int PROJECTION_AVERAGE = 2;
	
	public static final int SHOW_NONE = 0;
	public static final int SHOW_CROSS = 1;
	public static final int SHOW_BOX = 2;
	public static final int SHOW_ELLIPSOID = 3;
	
	/**
	 * In the source overlay, a disabled region takes the disabled colour first, then selected,
	 * then hovered, and otherwise the default colour.
	 */
	public static final Color COLOR_SELECTION = new Color(0xff, 0xdc, 0x00);
	public static final Color COLOR_HOVER = new Color(0x7f, 0xdb, 0xff);
	public static final Color COLOR_DISABLED = new Color(0xff, 0x41, 0x36);
	public static final Color COLOR_DEFAULT = new Color(0xff, 0xff, 0xff);
	
	/**
	 * Base stroke width for all overlays; the montage overlays add 1 to 3 to it so stacked boxes
	 * stay distinguishable.
	 */
	private final int OVERLAY_SIZE = 2;
	
	private static final String MONTAGE_TITLE = "Montage of Regions - %s";
	private static final String SLICES_TITLE = "Region #%d - %s";
	private static final float MONTAGE_RATIO = 1.0f;
	
	private final CropperAssistantProcessor processor;
	private final ImagePlus source;
	private Montage zSequence;
	private Montage montage;
	
	private List<CropperAssistantDisplayListener> listeners = new ArrayList<>();
	
	// Dimensions size of the capture regions in the source image
	private Dimensions5D regionDimensions = new Dimensions5D(50, 50, 1, 1, 1);
	// Sets how the regions should be displayed in the source image
	private int regionDisplayMode = SHOW_BOX;
	/**
	 * Bitmask of PROJECT_* flags. At 0 the montage cells keep the full depth, channels and time of
	 * a region.
	 */
	private int projectedAxes = 0;
	private int projectionMethod = PROJECTION_SINGLE;
	private int borderSize = 2;
	private float borderColor = 0;
	private int crossSize = 4;
	/**
	 * Index of the region under the cursor in the source or the montage, or -1 for none. Both
	 * mouse adapters write it, and both overlay builders read it.
	 */
	private int hoverIndex = -1;
	
	/**
	 * Set just before the display changes a ROI itself. roiModified then drops the next event from
	 * any of the three images and clears the flag, so that change is not mistaken for user input.
	 */
	private boolean ignoreNextRoiUpdate = false;
	
	/**
	 * initImages must run first because initEvents reads the montage and strip canvases, which
	 * exist only after show().
	 */
	public CropperAssistantDisplay(CropperAssistantProcessor processor, ImagePlus source) {
		this.processor = processor;
		this.source = source;
		initImages();
		initEvents();
	}
	
	/**
	 * Strip cells are one z-plane of the region's size, while montage cells collapse each
	 * projected axis to 1. Calibration, file info and the "Info" property are copied from the
	 * source to both images, and all three windows are then laid out around the source.
	 */
	private void initImages() {
		Calibration sourceCal = source.getCalibration();
		FileInfo fileInfo = source.getOriginalFileInfo();
		Object fileInfoString = source.getProperty("Info");
		
		// Init the slices sequence view
		zSequence = new Montage(regionDimensions.deriveDepth(1), source.getBitDepth());
		// Keeping a single row lets selectZPositionOnSlices turn a horizontal click position
		// straight into a z offset.
		zSequence.setMaxRows(1);
		zSequence.setOverAllocation(0f);
		zSequence.setMinDisplayedCellCount(1);
		zSequence.setBorderSize(borderSize);
		zSequence.setTitle(String.format(SLICES_TITLE, 0, source.getTitle()));
		zSequence.setCalibration(sourceCal);
		if (fileInfo != null) {
			zSequence.setFileInfo(fileInfo);
		}
		if (fileInfoString != null) {
			zSequence.setProperty("Info", source.getProperty("Info"));
			zSequence.setProperties(source.getPropertiesAsArray());
		}
		
		// Init the montage view
		Dimensions5D montageDimensions = regionDimensions.clone();
		if ((projectedAxes & PROJECT_Z) == PROJECT_Z) {
			montageDimensions.setDepth(1);
		}
		if ((projectedAxes & PROJECT_C) == PROJECT_C) {
			montageDimensions.setChannels(1);
		}
		if ((projectedAxes & PROJECT_T) == PROJECT_T) {
			montageDimensions.setTime(1);
		}
		
		montage = new Montage(montageDimensions, source.getBitDepth());
		montage.setMinDisplayedCellCount(9);
		montage.setRatio(MONTAGE_RATIO);
		montage.setBorderSize(borderSize);
		montage.setTitle(String.format(MONTAGE_TITLE, source.getTitle()));
		montage.setCalibration(sourceCal);
		if (fileInfo != null) {
			montage.setFileInfo(fileInfo);
		}
		if (fileInfoString != null) {
			montage.setProperty("Info", source.getProperty("Info"));
			montage.setProperties(source.getPropertiesAsArray());
		}
		
		zSequence.show();
		montage.show();
		
		// A null pivot makes the source window the anchor.
		updateWindowsLocation(null);
	}
	
	/**
	 * Every registration first checks for the same listener instance, so the call after each
	 * refresh (through reinitEvents) never stacks duplicates. The ImagePlus and Roi listener lists
	 * are static, so events arrive for every open image and the handlers filter by identity. A
	 * canvas that is null is skipped, and a later call picks it up once it exists.
	 */
	private void initEvents() {
		if (!ImagePlus.getListeners().contains(this)) {
			ImagePlus.addImageListener(this);
		}
		
		if (!Roi.getListeners().contains(this)) {
			Roi.addRoiListener(this);
		}
		
		if (processor != null && !Arrays.stream(processor.getCropperAssistantProcessorListeners()).anyMatch(ppl -> ppl == this)) {
			processor.addCropperAssistantListener(this);
		}
		
		ImageCanvas c0;
		if ((c0 = source.getCanvas()) != null) {
			if (!Arrays.stream(c0.getMouseMotionListeners()).anyMatch(ml -> ml == sourceMouseAdapter)) {
				c0.addMouseMotionListener(sourceMouseAdapter);
			}
			if (!Arrays.stream(c0.getMouseListeners()).anyMatch(ml -> ml == sourceMouseAdapter)) {
				c0.addMouseListener(sourceMouseAdapter);
			}
		}
		
		ImageCanvas c1;
		if ((c1 = montage.getCanvas()) != null) {
			if (!Arrays.stream(c1.getMouseMotionListeners()).anyMatch(ml -> ml == montageMouseAdapter)) {
				c1.addMouseMotionListener(montageMouseAdapter);
			}
			if (!Arrays.stream(c1.getMouseListeners()).anyMatch(ml -> ml == montageMouseAdapter)) {
				c1.addMouseListener(montageMouseAdapter);
			}
		}
		
		// The strip only reacts to clicks, so it gets no motion listener.
		ImageCanvas c2;
		if ((c2 = zSequence.getCanvas()) != null) {
			if (!Arrays.stream(c2.getMouseListeners()).anyMatch(ml -> ml == zSequenceMouseAdapter)) {
				c2.addMouseListener(zSequenceMouseAdapter);
			}
		}
	}
	
	private void reinitEvents() {
		initEvents();
	}
	
	/**
	 * Mirrors initEvents, removing every listener it may have added.
	 */
	private void clearEvents() {
		ImagePlus.removeImageListener(this);
		Roi.removeRoiListener(this);
		
		if (processor != null) {
			processor.removeCropperAssistantListener(this);
		}
		
		ImageCanvas c0;
		if ((c0 = source.getCanvas()) != null) {
			c0.removeMouseMotionListener(sourceMouseAdapter);
			c0.removeMouseListener(sourceMouseAdapter);
		}
		
		ImageCanvas c1;
		if ((c1 = montage.getCanvas()) != null) {
			c1.removeMouseMotionListener(montageMouseAdapter);
			c1.removeMouseListener(montageMouseAdapter);
		}
		
		ImageCanvas c2;
		if ((c2 = zSequence.getCanvas()) != null) {
			c2.removeMouseListener(zSequenceMouseAdapter);
		}
	}
	
	/**
	 * Updates the position of the images relative to each other.
	 * 
	 * If `win` is <code>null</code>, the `CropperAssistantDisplay`'s
	 * source image window will be used as the pivot to repeat the operation.
	 * 
	 * @param win
	 */
	public void updateWindowsLocation(ImageWindow win) {
		// The strip sits 5 px below the source, and the montage sits 10 px right of it,
		// top-aligned. Whichever window is the pivot stays put and the others move around it.
		// Example: a source at (100,50) sized 400x300 puts the strip at (100,355) and the montage
		// at (510,50). A window that is none of the three moves nothing.
		ImageWindow pivotWin = win == null ? source.getWindow() : win;
		int x = pivotWin.getLocation().x;
		int y = pivotWin.getLocation().y;
		int sourceWidth = source.getWindow().getSize().width;
		int sourceHeight = source.getWindow().getSize().height;
		
		if (pivotWin == source.getWindow()) {
			zSequence.getWindow().setLocation(new Point(x, y + sourceHeight + 5));
			montage.getWindow().setLocation(new Point(x + sourceWidth + 10, y));
		} else if (pivotWin == zSequence.getWindow()) {
			source.getWindow().setLocation(new Point(x, y - sourceHeight - 5));
			montage.getWindow().setLocation(new Point(x + sourceWidth + 10, y - sourceHeight - 5));
		} else if (pivotWin == montage.getWindow()) {
			source.getWindow().setLocation(new Point(x - sourceWidth - 10, y));
			zSequence.getWindow().setLocation(new Point(x - sourceWidth - 10, y + sourceHeight + 5));
		}
	}
	
	/**
	 * @see #PROJECT_Z
	 * @see #PROJECT_C
	 * @see #PROJECT_T
	 * @param axes
	 */
	public void setProjectedAxes(int axes) {
		// Reapplying the current dimensions recomputes the cell sizes of the montage and the strip
		// for the new axes.
		projectedAxes = axes;
		// Update the displayed dimensions of the montage
		setRegionDimensions(regionDimensions); //force update
	}
	
	/**
	 * @see #PROJECT_Z
	 * @see #PROJECT_C
	 * @see #PROJECT_T
	 */
	public int getProjectedAxes() {
		return projectedAxes;
	}
	
	/**
	 * @see #PROJECTION_SINGLE
	 * @see #PROJECTION_MAX
	 * @see #PROJECTION_AVERAGE
	 * @param method
	 */
	public void setProjectionMethod(int method) {
		projectionMethod = method;
		setRegionDimensions(regionDimensions); //force update
	}
	
	/**
	 * @see #PROJECTION_SINGLE
	 * @see #PROJECTION_MAX
	 * @see #PROJECTION_AVERAGE
	 */
	public int getProjectionMethod() {
		return projectionMethod;
	}
	
	/**
	 * Example: dims 50x50 with 2 channels, 5 z and 1 t, under PROJECT_Z, give 50x50x2-channel
	 * montage cells and five strip cells of 50x50x2. Strip cells always have depth 1, and there is
	 * one strip cell per z of the region. The same dims are then pushed to every region, so all
	 * regions share one size.
	 */
	public void setRegionDimensions(Dimensions5D dims) {
		regionDimensions = dims;
		Dimensions5D mdims = dims.clone();
		if ((projectedAxes & PROJECT_Z) == PROJECT_Z) {
			mdims.setDepth(1);
		}
		if ((projectedAxes & PROJECT_C) == PROJECT_C) {
			mdims.setChannels(1);
		}
		if ((projectedAxes & PROJECT_T) == PROJECT_T) {
			mdims.setTime(1);
		}
		montage.setCellDimensions(mdims);
		
		Dimensions5D sdims = dims.deriveDepth(1);
		if ((projectedAxes & PROJECT_C) == PROJECT_C) {
			sdims.setChannels(1);
		}
		if ((projectedAxes & PROJECT_T) == PROJECT_T) {
			sdims.setTime(1);
		}
		zSequence.setCellDimensions(sdims);
		zSequence.setCellCount(dims.getDepth());
		
		// Update the dimensions of all regions bounding boxes
		processor.forEachRegion(reg -> reg.setDimensions(dims));
		
		refreshCanvas();
	}
	
	public Dimensions5D getRegionDimensions() {
		return regionDimensions;
	}
	
	/**
	 * @see #SHOW_NONE
	 * @see #SHOW_CROSS
	 * @see #SHOW_BOX
	 * @see #SHOW_ELLIPSOID
	 * @param mode
	 */
	public void setRegionDisplayMode(int mode) {
		regionDisplayMode = mode;
		refreshSource();
	}
	
	/**
	 * @see #SHOW_NONE
	 * @see #SHOW_CROSS
	 * @see #SHOW_BOX
	 * @see #SHOW_ELLIPSOID
	 */
	public int getRegionDisplayMode() {
		return regionDisplayMode;
	}
	
	public void addCropperAssistantDisplayListener(CropperAssistantDisplayListener listener) {
		listeners.add(listener);
	}
	
	public void removeCropperAssistantDisplayListener(CropperAssistantDisplayListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Only the montage receives the border colour, unlike the border size, which goes to both
	 * images.
	 */
	public void setBorderColor(float color) {
		borderColor = color;
		montage.setBorderColor(color);
		refreshCanvas();
	}
	
	public float getBorderColor() {
		return borderColor;
	}
	
	public void setBorderSize(int size) {
		borderSize = size;
		montage.setBorderSize(size);
		zSequence.setBorderSize(size);
		refreshCanvas();
	}
	
	public int getBorderSize() {
		return borderSize;
	}
	
	/*
	 * ImageListener events
	 */
	@Override
	public void imageOpened(ImagePlus imp) {
		
	}
	
	@Override
	public void imageClosed(ImagePlus imp) {
		// Only the three images of this display matter, because the listener sees every image.
		if (imp != source && imp != zSequence && imp != montage) {
			return;
		}
		// Display listeners are told only once the closed image no longer has a canvas.
		if (imp.getCanvas() == null) {
			CropperAssistantEvent evt = new CropperAssistantEvent();
			listeners.forEach((l) -> l.imageClosed(evt));
		}
	}
	
	@Override
	public void imageUpdated(ImagePlus imp) {
		// A change on the source, such as a new current slice, renames the strip for the selected
		// region. It also moves the strip's hover box to the current z, and redraws the source
		// markers, whose visibility depends on the current z, c and t. roiModifiedOnMainImage also
		// calls this directly.
		if (imp == source) {
			String sourceTitle = imp.getTitle();
			zSequence.setTitle(String.format(SLICES_TITLE, processor.getSelectedRegionIndex(), sourceTitle));
			montage.setTitle(String.format(MONTAGE_TITLE, sourceTitle));
			setSliceSequenceOverlays();
			refreshSource();
			
			CropperAssistantEvent evt = new CropperAssistantEvent();
			listeners.forEach((l) -> l.imageUpdated(evt));
		}
	}
	
	/**
	 * Closes the display's values. This method should be called
	 * prior to removal of the display from memory.
	 */
	public void close() {
		// Listeners are removed first, so closing the two windows here does not reach imageClosed.
		// Clearing the source overlay removes the region markers.
		clearEvents();
		zSequence.close();
		montage.close();
		source.setOverlay(null);
	}
	
	/*
	 * RoiListener events
	 */
	@Override
	public void roiModified(ImagePlus imp, int id) {
		if (imp != source && imp != montage && imp != zSequence) {
			return;
		}
		// The flag is consumed by the first event from any of the three images, so it must be set
		// right before the single action that fires the event.
		if (ignoreNextRoiUpdate) {
			ignoreNextRoiUpdate = false;
			return;
		}
		if (imp == source) {
			roiModifiedOnMainImage(id);
		} else if (imp == montage) {
			roiModifiedOnMontage(id);
		} else if (imp == zSequence) {
			roiModifiedOnSlices(id);
		}
	}
	
	/**
	 * Only a created or modified point ROI counts. Its base coordinates are rounded to pixels, and
	 * c, z and t come from the source's current 1-based position converted to 0-based. A new point
	 * adds a region of the current size. A moved point moves the selected region, and only that
	 * region's montage cell is recomputed.
	 */
	private void roiModifiedOnMainImage(int id) {
		if (id != RoiListener.CREATED && id != RoiListener.MODIFIED) {
			return;
		}
		Roi roi = source.getRoi();
		if (roi == null) {
			return;
		}
		// check roi is Point
		int roiType = roi.getType();
		if (roiType != Roi.POINT) {
			return;
		}
		int x = (int) Math.round(roi.getXBase());
		int y = (int) Math.round(roi.getYBase());
		int c = source.getC() - 1; // can be 0
		int z = source.getZ() - 1; // can be 0
		int t = source.getT() - 1; // can be 0
		Position5D pos = new Position5D(x, y, c, z, t);
		Region5D newReg = new Region5D(regionDimensions, pos);
		
		if (id == RoiListener.CREATED) {
			processor.addRegion(newReg);
		} else if (id == RoiListener.MODIFIED) {
			Region5D selectedReg = processor.getSelectedRegion();
			if (selectedReg != null) {
				selectedReg.setPosition(pos);
			}
			// If no region is selected, selectedReg is null and every cell is refreshed.
			refreshCanvas(selectedReg);
		}
		imageUpdated(source);
	}
	
	private void roiModifiedOnMontage(int id) {
		// The flag is set before deleteRoi so the event that the deletion raises is swallowed and
		// not dispatched again.
		ignoreNextRoiUpdate = true;
		montage.deleteRoi();
	}
	
	/**
	 * A negative index means the cursor was over no region. After selection, the source jumps to
	 * the region's plane and shows it as a point marker.
	 */
	private void operateRegionSelection(int hoverIndex) {
		if (hoverIndex < 0) {
			return;
		}
		// Selecting the already selected region toggles whether it is enabled
		if (processor.getSelectedRegionIndex() == hoverIndex) {
			processor.getRegion(hoverIndex).setEnabled(!processor.getRegion(hoverIndex).isEnabled());
		}
		processor.setSelectedRegionIndex(hoverIndex);
		addSelectedPositionAsPointROI();
		refreshCanvas(); // refresh needs to happen in all cases
	}
	
	/**
	 * Among the regions whose bounding box contains the cursor at the current c, z and t, returns
	 * the one whose centre is nearest by calibrated squared distance, or null if none. The Pair is
	 * a mutable holder because the lambda cannot assign locals. Because the comparison is strict,
	 * the first region found wins a tie.
	 */
	private Region5D getRegionOnSource(int x, int y) {
		Position5D pos = new Position5D(x, y, source.getC() - 1, source.getZ() - 1, source.getT() - 1);
		Region5D imgReg = new Region5D(source);
		Pair<Region5D, Double> result = new Pair<Region5D, Double>(null, Double.POSITIVE_INFINITY);
		processor.forEachRegion(reg -> {
			if (!reg.getBoundingBox(imgReg).contains(pos)) {
				return;
			}
			double dist2 = pos.distance2(reg.getPosition(), source.getCalibration());
			if (dist2 < result.b) {
				result.a = reg;
				result.b = dist2;
			}
		});
		return result.a;
	}
	
	private void roiModifiedOnSlices(int id) {
		ignoreNextRoiUpdate = true;
		zSequence.deleteRoi();
	}
	
	/**
	 * The click's fraction of the strip width is scaled by the region depth and added to the box
	 * front. Example: width 250, depth 5 and x 120 give 0.48 * 5 = 2.4, so z becomes front + 2.
	 */
	private void selectZPositionOnSlices(double cursorX) {
		Region5D selectedReg = processor.getSelectedRegion();
		if (selectedReg == null) {
			return;
		}
		
		double relPosition = cursorX / zSequence.getWidth();
		int newPos = (int) Math.floor(selectedReg.getBoundingBox(source).front + (relPosition * regionDimensions.getDepth()));
		selectedReg.getPosition().setZ(newPos);
		
		refreshCanvas();
		addSelectedPositionAsPointROI();
	}
	
	/**
	 * The source is moved to the region's plane (1-based) before the point is bound to that stack
	 * index. The flag stops the resulting ROI event from being read as a user move, which would
	 * reposition the region.
	 */
	private void addSelectedPositionAsPointROI() {
		Region5D selectedReg = processor.getSelectedRegion();
		if (selectedReg == null) {
			return;
		}
		Position5D pos = selectedReg.getPosition();
		
		source.deleteRoi();
		source.setZ(pos.getZ() + 1);
		source.setC(pos.getC() + 1);
		source.setT(pos.getT() + 1);
		PointRoi regionMarker = new PointRoi();
		int selectedPos = source.getStackIndex(pos.getC() + 1, pos.getZ() + 1, pos.getT() + 1);
		regionMarker.addPoint(pos.getX(), pos.getY(), selectedPos);
		
		ignoreNextRoiUpdate = true; // prevent Roi event
		source.setRoi(regionMarker);
	}
	
	/*
	 * CropperAssistantProcessorListener events
	 */
	@Override
	public void regionsUpdated(CropperAssistantEvent evt) {
		// The strip count is reset too, since the strip tracks the region depth rather than the
		// region count.
		montage.setCellCount(processor.getNumberOfRegions(true));
		zSequence.setCellCount(regionDimensions.getDepth());
		refreshCanvas();
	}
	
	/**
	 * Copies from one image the display range of each channel to
	 * a CompositeImage, for the channels both images have.
	 * 
	 * @param from
	 * @param to
	 */
	public static void copyDisplayRange(ImagePlus from, CompositeImage to) {
		// The current channel of each image is saved and restored around the loop. Only the
		// channels both images have are copied: 3 source channels and 2 target channels copy
		// channels 1 and 2.
		int fromChannel = from.getC();
		int toChannel = to.getC();
		
		int n = Math.min(from.getNChannels(), to.getNChannels());
		for (int c = 0; c < n; c++) {
			from.setPositionWithoutUpdate(c + 1, 0, 0);
			to.setPositionWithoutUpdate(c + 1, 0, 0);
			to.setDisplayRange(from.getDisplayRangeMin(), from.getDisplayRangeMax());
		}
		
		from.setPositionWithoutUpdate(fromChannel, 0, 0);
		to.setPositionWithoutUpdate(toChannel, 0, 0);
		to.updateAllChannelsAndDraw();
	}
	
	/*
	 * Display refresh methods
	 */
	private void refreshCanvas() {
		refreshCanvas(null);
	}
	
	private void refreshCanvas(Region5D onlyRefresh) {
		// Nothing is redrawn unless all three images are visible.
		if (!source.isVisible() || !montage.isVisible() || !zSequence.isVisible()) {
			return;
		}
		
		try {
			refreshSource();
			refreshSliceSequence();
			refreshMontage(onlyRefresh);
			// Re-registering after each redraw attaches mouse adapters to canvases that did not
			// exist at construction.
			reinitEvents();
		} catch (IndexOutOfBoundsException e) {
			// The exception is printed and swallowed, so the steps after the failing one are
			// skipped for this refresh.
			e.printStackTrace();
		}
	}
	
	private void refreshSource() {
		refreshSourceOverlays();
	}
	
	private void refreshSourceOverlays() {
		if (regionDisplayMode == SHOW_NONE) {
			return;
		}
		
		SimpleOverlay simpleOverlay = new SimpleOverlay();
		processor.forEachRegion(reg -> {
			Region5D.BoundingBox5D box = reg.getBoundingBox(source);
			// Omit regions not included in the current z-slice
			if (source.getZ() - 1 < box.front || source.getZ() - 1 > box.back) {
				return;
			}
			// Omit regions not included in the current channel
			if (source.getC() - 1 < box.dark || source.getC() - 1 > box.bright) {
				return;
			}
			// Omit regions not included in the current time frame
			if (source.getT() - 1 < box.early || source.getT() - 1 > box.late) {
				return;
			}
			int index = processor.getRegionIndex(reg);
			Color overlayColor = COLOR_DEFAULT;
			if (!reg.isEnabled()) {
				overlayColor = COLOR_DISABLED;
			} else if (index == processor.getSelectedRegionIndex()) {
				overlayColor = COLOR_SELECTION;
			} else if (index == hoverIndex) {
				overlayColor = COLOR_HOVER;
			}
			
			if (regionDisplayMode == SHOW_CROSS) {
				simpleOverlay.with(overlayColor, new BasicStroke(OVERLAY_SIZE)).cross(reg.getPosition().getX(), reg.getPosition().getY(), crossSize, 0, false);
			} else if (regionDisplayMode == SHOW_BOX) {
				simpleOverlay.with(overlayColor, new BasicStroke(OVERLAY_SIZE)).rectangle(box.left, box.top, box.right, box.bottom, true);
			} else if (regionDisplayMode == SHOW_ELLIPSOID) {
				// The ellipsoid should distort according to the z factor
				double bias = 0.01; // so that ellipse is always visible, even at first and last pixel in Z
				// dzNorm maps the current z inside the box to roughly -0.5..0.5, and
				// cos(asin(2dz)) shrinks the radii like a sphere section. Example: depth 5 and
				// front 0 give full radii at z 2 ((2.05/4.1) - 0.5 = 0). At z 0 they give about
				// 0.22 of the radii, not 0, thanks to the bias.
				double dzNorm = (source.getZ() - 1 - box.front + box.depth * bias) / (box.depth - 1 + 2 * box.depth * bias) - 0.5;
				float rxNorm = (float) (box.width * Math.cos(Math.asin(2 * dzNorm))) / 2;
				float ryNorm = (float) (box.height * Math.cos(Math.asin(2 * dzNorm))) / 2;
				simpleOverlay.with(overlayColor, new BasicStroke(OVERLAY_SIZE)).ellipse(reg.getPosition().getX(), reg.getPosition().getY(), rxNorm, ryNorm);
			}
		});
		source.setOverlay(simpleOverlay);
	}
	
	private void refreshMontage(Region5D onlyRefresh) {
		// With no cells there is nothing to fill or outline.
		if (montage.getCellCount() == 0) {
			return;
		}
		setMontageData(onlyRefresh);
		setMontageOverlays();
		copyDisplayRange(source, montage);
	}
	
	/**
	 * Cell planes are ordered channel fastest, then z, then t, with cellBox.area pixels each. An
	 * axis that is not kept adds 0 to slicePos, so all its planes fold into the same plane.
	 * Example: with channels and time kept, Z projected and 2 channels, slicePos = c + t * 2. When
	 * onlyRefresh is non-null, every other region is skipped.
	 */
	private void setMontageData(Region5D onlyRefresh) {
		boolean keepZ = (projectedAxes & PROJECT_Z) == 0;
		boolean keepC = (projectedAxes & PROJECT_C) == 0;
		boolean keepT = (projectedAxes & PROJECT_T) == 0;
		ImageStack sourceStack = source.getImageStack();
		
		processor.forEachRegion(reg -> {
			if (onlyRefresh != null && reg != onlyRefresh) {
				return;
			}
			Region5D.BoundingBox5D regBox = reg.getBoundingBox(source);
			Dimensions5D.Box5D regDims = reg.getDimensions().getBox();
			Dimensions5D montageDimensions = new Dimensions5D(
					regDims.width,
					regDims.height,
					keepC ? regDims.channels : 1,
					keepZ ? regDims.depth : 1,
					keepT ? regDims.time : 1);
			Dimensions5D.Box5D cellBox = montageDimensions.getBox();
			float[] cellPixels = new float[cellBox.size];
			for (int t = 0; t < regBox.time; t++) {
				// With SINGLE on a collapsed axis, only the plane at the region's own position
				// along that axis is copied.
				if (!keepT && projectionMethod == PROJECTION_SINGLE && t + regBox.early != reg.getPosition().getT()) {
					continue;
				}
				for (int z = 0; z < regBox.depth; z++) {
					if (!keepZ && projectionMethod == PROJECTION_SINGLE && z + regBox.front != reg.getPosition().getZ()) {
						continue;
					}
					for (int c = 0; c < regBox.channels; c++) {
						if (!keepC && projectionMethod == PROJECTION_SINGLE && c + regBox.dark != reg.getPosition().getC()) {
							continue;
						}
						int slicePos = c * (keepC ? 1 : 0) + z * (keepZ ? cellBox.channels : 0) + t * (keepT ? (cellBox.depth * cellBox.channels) : 0);
						int sourceIdx = source.getStackIndex(c + regBox.dark + 1, z + regBox.front + 1, t + regBox.early + 1);
						// Reads one width x height block from a single stack plane; getStackIndex
						// is 1-based, hence the -1.
						float[] sourcePixels = sourceStack.getVoxels(regBox.left, regBox.top, sourceIdx - 1, regBox.width, regBox.height, 1, null);
						for (int i = 0; i < sourcePixels.length; i++) {
							int dx = i % regBox.width;
							int dy = i / regBox.width;
							
							int ci = slicePos * cellBox.area + cellBox.width * dy + dx;
							if (projectionMethod == PROJECTION_MAX) {
								cellPixels[ci] = Math.max(cellPixels[ci], sourcePixels[i]);
							} else if (projectionMethod == PROJECTION_AVERAGE) {
								cellPixels[ci] += sourcePixels[i];
							} else if (projectionMethod == PROJECTION_SINGLE) {
								cellPixels[ci] = sourcePixels[i];
							}
						}
					}
				}
			}
			if (projectionMethod == PROJECTION_AVERAGE) {
				for (int i = 0; i < cellPixels.length; i++) {
					cellPixels[i] /= regBox.channels * regBox.depth * regBox.time;
				}
			}
			// A region's montage cell is its index in the processor.
			int idx = processor.getRegionIndex(reg);
			montage.setCellData(idx, cellPixels);
		});
	}
	
	/**
	 * Boxes are added widest first, so later, thinner boxes leave the earlier ones visible as
	 * rims. Example: a hovered, selected, enabled cell gets a hover box of width 4 under a
	 * selection box of width 3. A hovered, selected, disabled cell gets widths 5, 4 and 3, plus a
	 * cross.
	 */
	private void setMontageOverlays() {
		montage.setOverlay(null);
		int selectedIndex = processor.getSelectedRegionIndex();
		processor.forEachRegion(reg -> {
			int i = processor.getRegionIndex(reg);
			boolean isHovered = hoverIndex == i;
			boolean isSelected = selectedIndex == i;
			boolean isDisabled = !reg.isEnabled();
			int levelOfHover = isHovered ? (isSelected ? (isDisabled ? 3 : 2) : (isDisabled ? 2 : 1)) : 0;
			int levelOfSelection = isSelected ? (isDisabled ? 2 : 1) : 0;
			int levelOfDisabled = isDisabled ? 1 : 0;
			
			if (levelOfHover > 0) {
				montage.addCellBoxOverlay(i, COLOR_HOVER, new BasicStroke(OVERLAY_SIZE + levelOfHover));
			}
			if (levelOfSelection > 0) {
				montage.addCellBoxOverlay(i, COLOR_SELECTION, new BasicStroke(OVERLAY_SIZE + levelOfSelection));
			}
			if (levelOfDisabled > 0) {
				montage.addCellCrossOverlay(i, COLOR_DISABLED, new BasicStroke(OVERLAY_SIZE + levelOfDisabled));
				montage.addCellBoxOverlay(i, COLOR_DISABLED, new BasicStroke(OVERLAY_SIZE + levelOfDisabled));
			}
		});
	}
	
	/**
	 * The strip only has content once a region is selected.
	 */
	private void refreshSliceSequence() {
		if (zSequence.getCellCount() == 0) {
			return;
		}
		if (processor.getSelectedRegion() == null) {
			return;
		}
		
		setSliceSequenceData();
		setSliceSequenceOverlays();
		copyDisplayRange(source, zSequence);
	}
	
	/**
	 * Fills one strip cell per z of the selected region's box, with channel fastest, then time,
	 * inside a cell. Planes of a projected channel or time axis are folded with a per-pixel
	 * maximum, whatever projectionMethod is set.
	 */
	private void setSliceSequenceData() {
		Region5D selectedReg = processor.getSelectedRegion();
		if (selectedReg == null) {
			return;
		}
		boolean keepC = (projectedAxes & PROJECT_C) == 0;
		boolean keepT = (projectedAxes & PROJECT_T) == 0;
		ImageStack sourceStack = source.getImageStack();
		
		Region5D.BoundingBox5D regBox = selectedReg.getBoundingBox(source);
		Dimensions5D.Box5D regDims = selectedReg.getDimensions().getBox();
		Dimensions5D montageDimensions = new Dimensions5D(
				regDims.width,
				regDims.height,
				keepC ? regDims.channels : 1,
				1,
				keepT ? regDims.time : 1);
		Dimensions5D.Box5D cellBox = montageDimensions.getBox();
		for (int z = 0; z < regBox.depth; z++) {
			float[] cellPixels = new float[cellBox.size];
			for (int t = 0; t < regBox.time; t++) {
				for (int c = 0; c < regBox.channels; c++) {
					int slicePos = c * (keepC ? 1 : 0) + t * (keepT ? (cellBox.channels) : 0);
					int sourceIdx = source.getStackIndex(c + regBox.dark + 1, z + regBox.front + 1, t + regBox.early + 1);
					float[] sourcePixels = sourceStack.getVoxels(regBox.left, regBox.top, sourceIdx - 1, regBox.width, regBox.height, 1, null);
					for (int i = 0; i < sourcePixels.length; i++) {
						int dx = i % regBox.width;
						int dy = i / regBox.width;
						int ci = slicePos * cellBox.area + cellBox.width * dy + dx;
						cellPixels[ci] = Math.max(cellPixels[ci], sourcePixels[i]);
					}
				}
			}
			zSequence.setCellData(z, cellPixels);
		}
	}
	
	private void setSliceSequenceOverlays() {
		Region5D selectedReg = processor.getSelectedRegion();
		if (selectedReg == null) {
			return;
		}
		zSequence.setOverlay(null);
		
		Region5D.BoundingBox5D regBox = selectedReg.getBoundingBox(source);
		// Example: box front 10, region z 12 and source slice 14 (1-based) give a selection box on
		// cell 2 and a hover box on cell 3. When both fall on the same cell, the hover stroke is
		// one wider so it shows around the selection box.
		int slicesPos = selectedReg.getPosition().getZ() - regBox.front;
		int imagePos = source.getZ() - 1 - regBox.front;
		if (imagePos >= 0 && imagePos < regBox.depth) {
			zSequence.addCellBoxOverlay(imagePos, COLOR_HOVER, new BasicStroke(OVERLAY_SIZE + (slicesPos == imagePos ? 2 : 1)));
		}
		zSequence.addCellBoxOverlay(slicesPos, COLOR_SELECTION, new BasicStroke(OVERLAY_SIZE));
	}
	
	/*
	 * MouseEvents
	 */
	@SuppressWarnings("serial")
	private final MouseAdapter sourceMouseAdapter = new MouseAdapter() {
		@Override
		public void mouseMoved(MouseEvent e) {
			// While the point tool is active, source movement and clicks are left to the point-ROI
			// path in roiModified.
			if ("point".equals(IJ.getToolName())) {
				return;
			}
			Point p = source.getCanvas().getCursorLoc();
			Region5D hoverReg = getRegionOnSource(p.x, p.y);
			hoverIndex = hoverReg == null ? -1 : processor.getRegionIndex(hoverReg);
			setMontageOverlays();
			refreshSourceOverlays();
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			hoverIndex = -1;
			setMontageOverlays();
			refreshSourceOverlays();
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			if ("point".equals(IJ.getToolName())) {
				return;
			}
			Point p = source.getCanvas().getCursorLoc();
			Region5D hoverReg = getRegionOnSource(p.x, p.y);
			// This local shadows the field, so a click selects a region without changing the hover
			// state.
			int hoverIndex = hoverReg == null ? -1 : processor.getRegionIndex(hoverReg);
			operateRegionSelection(hoverIndex);
		}
	};
	
	@SuppressWarnings("serial")
	private final MouseAdapter montageMouseAdapter = new MouseAdapter() {
		@Override
		public void mouseMoved(MouseEvent e) {
			Point p = montage.getCanvas().getCursorLoc();
			int mhoverIndex = montage.getCellIndex(p.getX(), p.getY());
			// Overlays are rebuilt only when the hovered cell actually changes.
			if (mhoverIndex == hoverIndex) {
				return;
			}
			hoverIndex = mhoverIndex;
			setMontageOverlays();
			refreshSourceOverlays();
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			hoverIndex = -1;
			setMontageOverlays();
			refreshSourceOverlays();
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			Point p = montage.getCanvas().getCursorLoc();
			int mhoverIndex = montage.getCellIndex(p.getX(), p.getY());
			operateRegionSelection(mhoverIndex);
		}
	};
	
	@SuppressWarnings("serial")
	private final MouseAdapter zSequenceMouseAdapter = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			Point p = zSequence.getCanvas().getCursorLoc();
			// Only x matters because the strip is a single row.
			selectZPositionOnSlices(p.x);
		}
	};
	
}
