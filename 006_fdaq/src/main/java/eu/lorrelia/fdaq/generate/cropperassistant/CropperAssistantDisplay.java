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

public class CropperAssistantDisplay
implements
        ImageListener,
        RoiListener,

        CropperAssistantProcessorListener {

    public final static int PROJECT_Z = 1;
    public final static int PROJECT_C = 2;
    public final static int PROJECT_T = 4;

    public final static int SHOW_NONE = 0;
    public final static int SHOW_CROSS = 1;
    public final static int SHOW_BOX = 2;
    public final static int SHOW_ELLIPSOID = 3;

    public final static Color COLOR_SELECTION = new Color(255, 220, 0);
    public final static Color COLOR_HOVER = new Color(127, 219, 255);
    public final static Color COLOR_DISABLED = new Color(255, 65, 54);
    public final static Color COLOR_DEFAULT = new Color(255, 255, 255);

    private final int OVERLAY_SIZE = 2;

    private final static String MONTAGE_TITLE = "Montage of Regions - %s";
    private final static String SLICES_TITLE = "Region #%d - %s";


    private final static float MONTAGE_RATIO = 1;

    private final CropperAssistantProcessor processor;
    private final ImagePlus source;

    private Montage zSequence;
    private Montage montage;
    private List<CropperAssistantDisplayListener> listeners = new ArrayList<>();

    // Dimensions size of the capture regions in the source image
    private Dimensions5D regionDimensions = new Dimensions5D(50, 50, 1, 1, 1);
    // Sets how the regions should be displayed in the source image
    private int regionDisplayMode = SHOW_BOX;
    private int projection = 0;
    private int borderSize = 2;
    private float borderColor = 0f;
    private int crossSize = 4;
    private int hoverIndex = -1;

    private boolean ignoreNextRoiUpdate = false;

    public CropperAssistantDisplay(CropperAssistantProcessor processor, ImagePlus source) {
        this.processor = processor;
        this.source = source;
        initImages();
        initEvents();
    }

    private void initEvents() {
        if (!ImagePlus.getListeners().contains(this)) {
            ImagePlus.addImageListener(this);
        }
        if (!Roi.getListeners().contains(this)) {
            Roi.addRoiListener(this);
        }
        if (processor != null && Arrays.stream(processor.getCropperAssistantProcessorListeners()).noneMatch(l -> l == this)) {
            processor.addCropperAssistantListener(this);
        }
        ImageCanvas canvas;
        if ((canvas = source.getCanvas()) != null) {
            if (Arrays.stream(canvas.getMouseMotionListeners()).noneMatch(l -> l == sourceMouseAdapter)) {
                canvas.addMouseMotionListener(sourceMouseAdapter);
            }
            if (Arrays.stream(canvas.getMouseListeners()).noneMatch(l -> l == sourceMouseAdapter)) {
                canvas.addMouseListener(sourceMouseAdapter);
            }
        }
        if ((canvas = montage.getCanvas()) != null) {
            if (Arrays.stream(canvas.getMouseMotionListeners()).noneMatch(l -> l == montageMouseAdapter)) {
                canvas.addMouseMotionListener(montageMouseAdapter);
            }
            if (Arrays.stream(canvas.getMouseListeners()).noneMatch(l -> l == montageMouseAdapter)) {
                canvas.addMouseListener(montageMouseAdapter);
            }
        }
        if ((canvas = zSequence.getCanvas()) != null) {
            if (Arrays.stream(canvas.getMouseListeners()).noneMatch(l -> l == zSequenceMouseAdapter)) {
                canvas.addMouseListener(zSequenceMouseAdapter);
            }
        }
    }

    private void reinitEvents() {
        initEvents();
    }

    private void clearEvents() {
        ImagePlus.removeImageListener(this);
        Roi.removeRoiListener(this);
        if (processor != null) {
            processor.removeCropperAssistantListener(this);
        }
        ImageCanvas canvas;
        if ((canvas = source.getCanvas()) != null) {
            canvas.removeMouseMotionListener(sourceMouseAdapter);
            canvas.removeMouseListener(sourceMouseAdapter);
        }
        if ((canvas = montage.getCanvas()) != null) {
            canvas.removeMouseMotionListener(montageMouseAdapter);
            canvas.removeMouseListener(montageMouseAdapter);
        }
        if ((canvas = zSequence.getCanvas()) != null) {
            canvas.removeMouseListener(zSequenceMouseAdapter);
        }
    }

    private void initImages() {
        Calibration calibration = source.getCalibration();
        FileInfo fileInfo = source.getOriginalFileInfo();
        Object infoProperty = source.getProperty("Info");

        // Init the slices sequence view
        zSequence = new Montage(regionDimensions.deriveDepth(1), source.getBitDepth());
        zSequence.setMaxRows(1);
        zSequence.setOverAllocation(0f);
        zSequence.setMinDisplayedCellCount(1);
        zSequence.setBorderSize(borderSize);
        zSequence.setTitle(String.format(SLICES_TITLE, 0, source.getTitle()));
        zSequence.setCalibration(calibration);
        if (fileInfo != null) {
            zSequence.setFileInfo(fileInfo);
        }
        if (infoProperty != null) {
            zSequence.setProperty("Info", source.getProperty("Info"));
            zSequence.setProperties(source.getPropertiesAsArray());
        }

        // Init the montage view
        Dimensions5D dimensions = regionDimensions.clone();
        if ((projection & PROJECT_Z) == PROJECT_Z) {
            dimensions.setDepth(1);
        }
        if ((projection & PROJECT_C) == PROJECT_C) {
            dimensions.setChannels(1);
        }
        if ((projection & PROJECT_T) == PROJECT_T) {
            dimensions.setTime(1);
        }

        montage = new Montage(dimensions, source.getBitDepth());
        montage.setMinDisplayedCellCount(9);
        montage.setRatio(MONTAGE_RATIO);
        montage.setBorderSize(borderSize);
        montage.setTitle(String.format(MONTAGE_TITLE, source.getTitle()));
        montage.setCalibration(calibration);
        if (fileInfo != null) {
            montage.setFileInfo(fileInfo);
        }
        if (infoProperty != null) {
            montage.setProperty("Info", source.getProperty("Info"));
            montage.setProperties(source.getPropertiesAsArray());
        }

        zSequence.show();
        montage.show();

        // Position the windows relative to the source window
        updateWindowsLocation(null);
    }

    public void updateWindowsLocation(ImageWindow activeWindow) {

        activeWindow = activeWindow == null ? source.getWindow() : activeWindow;

        int wx = activeWindow.getLocation().x;
        int wy = activeWindow.getLocation().y;
        int sw = source.getWindow().getSize().width;
        int zh = zSequence.getWindow().getSize().height;

        if (activeWindow == source.getWindow()) {
            zSequence.getWindow().setLocation(new Point(wx, wy - zh - 5));
            montage.getWindow().setLocation(new Point(wx + sw + 10, wy));
        } else if (activeWindow == zSequence.getWindow()) {
            source.getWindow().setLocation(new Point(wx, wy + zh + 5));
            montage.getWindow().setLocation(new Point(wx + sw + 10, wy + zh + 5));
        } else if (activeWindow == montage.getWindow()) {
            source.getWindow().setLocation(new Point(wx - sw - 10, wy));
            zSequence.getWindow().setLocation(new Point(wx - sw - 10, wy - zh - 5));
        }

    }

    public void setProjection(int projection) {
        this.projection = projection;

        // Update the displayed dimensions of the montage
        setRegionDimensions(regionDimensions);
    }

    public int getProjection() {
        return projection;
    }

    public void setRegionDimensions(Dimensions5D regionDimensions) {
        this.regionDimensions = regionDimensions;

        Dimensions5D dimensions = regionDimensions.clone();
        if ((projection & PROJECT_Z) == PROJECT_Z) {
            dimensions.setDepth(1);
        }
        if ((projection & PROJECT_C) == PROJECT_C) {
            dimensions.setChannels(1);
        }
        if ((projection & PROJECT_T) == PROJECT_T) {
            dimensions.setTime(1);
        }

        montage.setCellDimensions(dimensions);

        dimensions = regionDimensions.deriveDepth(1);
        if ((projection & PROJECT_C) == PROJECT_C) {
            dimensions.setChannels(1);
        }
        if ((projection & PROJECT_T) == PROJECT_T) {
            dimensions.setTime(1);
        }
        zSequence.setCellDimensions(dimensions);

        zSequence.setCellCount(regionDimensions.getDepth());

        // Update the dimensions of all regions bounding boxes
        processor.forEachRegion(r -> r.setDimensions(regionDimensions));

        refreshCanvas();
    }

    public Dimensions5D getRegionDimensions() {
        return regionDimensions;
    }

    public void setRegionDisplayMode(int mode) {
        regionDisplayMode = mode;
        refreshSource();
    }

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

    public void setBorderColor(float borderColor) {
        this.borderColor = borderColor;
        montage.setBorderColor(borderColor);
        refreshCanvas();
    }

    public float getBorderColor() {
        return borderColor;
    }

    public void setBorderSize(int size) {
        borderSize = size;
        montage.setBorderSize(borderSize);
        zSequence.setBorderSize(borderSize);
        refreshCanvas();
    }

    public int getBorderSize() {
        return borderSize;
    }

    /*
     * ImageListener events
     */

    @Override
    public void imageOpened(ImagePlus imp) {}

    @Override
    public void imageClosed(ImagePlus imp) {
        if (imp != source && imp != zSequence && imp != montage) {
            return;
        }

        if (imp.getCanvas() == null) {
            CropperAssistantEvent ev = new CropperAssistantEvent();
            listeners.forEach(l -> l.imageClosed(ev));
        }

    }

    @Override
    public void imageUpdated(ImagePlus imp) {
        if (imp == source) {
            String title = imp.getTitle();

            zSequence.setTitle(String.format(SLICES_TITLE, processor.getSelectedRegionIndex(), title));
            montage.setTitle(String.format(MONTAGE_TITLE, title));

            setSliceSequenceOverlays();
            refreshSource();

            CropperAssistantEvent ev = new CropperAssistantEvent();
            listeners.forEach(l -> l.imageUpdated(ev));

        }
    }

    public void close() {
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

    private void roiModifiedOnMainImage(int id) {
        if (!((id == RoiListener.CREATED) || (id == RoiListener.MODIFIED))) {
            return;
        }

        Roi roi = source.getRoi();
        if (roi == null) {
            return;
        }

        // check roi is Point
        if (roi.getType() != Roi.POINT) {
            return;
        }

        int x = (int) Math.round(roi.getXBase());
        int y = (int) Math.round(roi.getYBase());
        int c = source.getC() - 1;
        int z = source.getZ() - 1;
        int t = source.getT() - 1;

        Position5D position = new Position5D(x, y, c, z, t);
        Region5D region = new Region5D(regionDimensions, position);

        if (id == RoiListener.CREATED) {
            processor.addRegion(region);
        } else if (id == RoiListener.MODIFIED) {
            Region5D selectedRegion = processor.getSelectedRegion();

            if (selectedRegion != null) {
                selectedRegion.setPosition(position);
            }

            refreshCanvas(selectedRegion);
        }

        imageUpdated(source);
    }

    private void roiModifiedOnMontage(int id) {
        ignoreNextRoiUpdate = true;
        montage.deleteRoi();
    }

    private void operateRegionSelection(int index) {
        if (index < 0) {
            return;
        }

        if (processor.getSelectedRegionIndex() == index) {
            // Selecting the already selected region toggles whether it is enabled
            processor.getRegion(index).setEnabled(!processor.getRegion(index).isEnabled());
        }

        processor.setSelectedRegionIndex(index);
        addSelectedPositionAsPointROI();

        refreshCanvas();
    }

    private Region5D getRegionOnSource(int x, int y) {
        Position5D position = new Position5D(x, y, source.getC() - 1, source.getZ() - 1, source.getT() - 1);
        Region5D buffer = new Region5D(source);

        Pair<Region5D, Double> best = new Pair<>(null, Double.POSITIVE_INFINITY);

        processor.forEachRegion(r -> {
            Region5D.BoundingBox5D box = r.getBoundingBox(buffer);
            if (!box.contains(position)) {
                return;
            }

            double d = position.distance2(r.getPosition(), source.getCalibration());
            if (d < best.b) {
                best.a = r;
                best.b = d;
            }
        });

        return best.a;
    }

    private void roiModifiedOnSlices(int id) {
        ignoreNextRoiUpdate = true;
        zSequence.deleteRoi();
    }

    private void selectZPositionOnSlices(double ratio) {
        Region5D region = processor.getSelectedRegion();
        if (region == null) {
            return;
        }

        ratio = ratio / zSequence.getWidth();

        int z = (int) Math.floor(region.getBoundingBox(source).front + regionDimensions.getDepth() * ratio);
        Position5D position = region.getPosition();
        position.setZ(z);

        refreshCanvas();
        addSelectedPositionAsPointROI();
    }

    private void addSelectedPositionAsPointROI() {
        Region5D region = processor.getSelectedRegion();

        if (region == null) {
            return;
        }

        Position5D position = region.getPosition();
        source.deleteRoi();
        source.setZ(position.getZ() + 1);
        source.setC(position.getC() + 1);
        source.setT(position.getT() + 1);

        PointRoi proi = new PointRoi();
        int index = source.getStackIndex(position.getC() + 1, position.getZ() + 1, position.getT() + 1);

        proi.addPoint(position.getX(), position.getY(), index);

        ignoreNextRoiUpdate = true;

        source.setRoi(proi);
    }

    /*
     * CropperAssistantProcessorListener events
     */

    @Override
    public void regionsUpdated(CropperAssistantEvent event) {
        montage.setCellCount(processor.getNumberOfRegions(true));

        zSequence.setCellCount(regionDimensions.getDepth());
        refreshCanvas();
    }

    /*
     * MouseEvents
     */

    private final MouseAdapter sourceMouseAdapter = new MouseAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
            if ("point".equals(IJ.getToolName())) {
                return;
            }

            Point p = source.getCanvas().getCursorLoc();
            Region5D region = getRegionOnSource(p.x, p.y);
            hoverIndex = region == null ? -1 : processor.getRegionIndex(region);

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
            Region5D region = getRegionOnSource(p.x, p.y);

            int index = region == null ? -1 : processor.getRegionIndex(region);
            operateRegionSelection(index);
        }

    };

    private final MouseAdapter montageMouseAdapter = new MouseAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
            Point p = montage.getCanvas().getCursorLoc();
            int index = montage.getCellIndex(p.x, p.y);
            if (index == hoverIndex) {
                return;
            }

            hoverIndex = index;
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
            int index = montage.getCellIndex(p.x, p.y);
            operateRegionSelection(index);
        }
    };

    private final MouseAdapter zSequenceMouseAdapter = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            Point p = zSequence.getCanvas().getCursorLoc();
            selectZPositionOnSlices(p.x);
        }

    };

    /*
     * Display refresh methods
     */

    private void refreshCanvas() {
        refreshCanvas(null);
    }

    private void refreshCanvas(Region5D regionFilter) {
        if (!source.isVisible() || !montage.isVisible() || !zSequence.isVisible()) {
            return;
        }

        try {
            refreshSource();
            refreshSliceSequence();
            refreshMontage(regionFilter);
            reinitEvents();
        } catch (IndexOutOfBoundsException e) {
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

        SimpleOverlay overlay = new SimpleOverlay();

        processor.forEachRegion(r -> {
            Region5D.BoundingBox5D box = r.getBoundingBox(source);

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

            int index = processor.getRegionIndex(r);

            Color color = COLOR_DEFAULT;

            if (!r.isEnabled()) {
                color = COLOR_DISABLED;
            } else if (index == processor.getSelectedRegionIndex()) {
                color = COLOR_SELECTION;
            } else if (index == hoverIndex) {
                color = COLOR_HOVER;
            }

            if (regionDisplayMode == SHOW_CROSS) {

                overlay
                        .with(color, new BasicStroke(OVERLAY_SIZE))
                        .cross(r.getPosition().getX(), r.getPosition().getY(),
                                crossSize, 0, false);

            } else if (regionDisplayMode == SHOW_BOX) {

                overlay
                        .with(color, new BasicStroke(OVERLAY_SIZE))
                        .rectangle(
                                box.left, box.top, box.right, box.bottom,
                                true);

            } else if (regionDisplayMode == SHOW_ELLIPSOID) {

                // The ellipsoid should distort according to the z factor
                double z = (source.getZ() - 1 - box.front + box.depth * 0.01) * 1f / (box.depth - 1 + 2 * box.depth * 0.01)
                        - 0.5;
                float w = (float) (box.width * Math.cos(Math.asin(2 * z))) / 2;
                float h = (float) (box.height * Math.cos(Math.asin(2 * z))) / 2;

                overlay
                        .with(color, new BasicStroke(OVERLAY_SIZE))
                        .ellipse(r.getPosition().getX(), r.getPosition().getY(), w, h);
            }
        });

        source.setOverlay(overlay);
    }

    private void refreshMontage(Region5D regionFilter) {

        if (montage.getCellCount() == 0) {
            return;
        }

        setMontageData(regionFilter);
        setMontageOverlays();

        if (regionFilter == null) {
            copyDisplayRange(source, montage);
        }

    }

    private void setMontageData(Region5D region) {
        boolean projectZ = (projection & PROJECT_Z) == 0;
        boolean projectC = (projection & PROJECT_C) == 0;
        boolean projectT = (projection & PROJECT_T) == 0;

        ImageStack stack = source.getImageStack();

        processor.forEachRegion(r -> {
            if (region != null && r != region) {
                return;
            }

            Region5D.BoundingBox5D box = r.getBoundingBox(source);

            Dimensions5D.Box5D cBox = r.getDimensions().getBox();
            Dimensions5D.Box5D cDims = new Dimensions5D(
                    cBox.width, cBox.height,
                    projectC ? cBox.channels : 1,
                    projectZ ? cBox.depth : 1,
                    projectT ? cBox.time : 1).getBox();

            float[] mImageData = new float[cDims.size];

            for (int t = 0; t < box.time; t++) {
                for (int z = 0; z < box.depth; z++) {
                    for (int c = 0; c < box.channels; c++) {
                        int index = c * (projectC ? 1 : 0)
                                + z * (projectZ ? 1 : 0) * cDims.channels
                                + t * (projectT ? 1 : 0) * (cDims.depth * cDims.channels);

                        int slice = source.getStackIndex(c + box.dark + 1, z + box.front + 1, t + box.early + 1);
                        float[] sImageData = stack.getVoxels(box.left, box.top, slice - 1, box.width,
                                box.height, 1, null);

                        for (int i = 0; i < sImageData.length; i++) {
                            int sx = i % box.width;
                            int sy = i / box.width;
                            int mi = index * box.area + cBox.width * sy + sx;

                            mImageData[mi] = Math.max(mImageData[mi], sImageData[i]);
                        }

                    }
                }

            }

            int index = processor.getRegionIndex(r);
            montage.setCellData(index, mImageData);
        });

    }

    private void setMontageOverlays() {

        montage.setOverlay(null);

        int indexSelection = processor.getSelectedRegionIndex();

        processor.forEachRegion(r -> {
            int index = processor.getRegionIndex(r);

            boolean isHover = hoverIndex == index;
            boolean isSelected = indexSelection == index;
            boolean isDisabled = !r.isEnabled();

            // Sets how intense the border should be
            int intensityHover = isHover
                    ? isSelected
                            ? isDisabled
                                    ? 3
                                    : 2
                            : isDisabled
                                    ? 2
                                    : 1
                    : 0;

            int intensitySelection = isSelected
                    ? isDisabled
                            ? 2
                            : 1
                    : 0;

            int intensityDisabled = isDisabled ? 1 : 0;

            // Add the highlights to the montage canvas
            if (intensityHover > 0) {
                montage.addCellBoxOverlay(index, COLOR_HOVER, new BasicStroke(OVERLAY_SIZE + intensityHover));
            }
            if (intensitySelection > 0) {
                montage.addCellBoxOverlay(index, COLOR_SELECTION, new BasicStroke(OVERLAY_SIZE + intensitySelection));
            }
            if (intensityDisabled > 0) {
                montage.addCellCrossOverlay(index, COLOR_DISABLED, new BasicStroke(OVERLAY_SIZE + intensityDisabled));
                montage.addCellBoxOverlay(index, COLOR_DISABLED, new BasicStroke(OVERLAY_SIZE + intensityDisabled));
            }

        });

    }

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

    private void setSliceSequenceData() {

        Region5D r = processor.getSelectedRegion();
        if (r == null) {
            return;
        }

        boolean projectC = (projection & PROJECT_C) == 0;
        boolean projectT = (projection & PROJECT_T) == 0;

        ImageStack stack = source.getImageStack();
        Region5D.BoundingBox5D box = r.getBoundingBox(source);

        Dimensions5D.Box5D cBox = r.getDimensions().getBox();
        Dimensions5D.Box5D cDims = new Dimensions5D(
                cBox.width, cBox.height,
                projectC ? cBox.channels : 1,
                1,
                projectT ? cBox.time : 1).getBox();

        for (int z = 0; z < box.depth; z++) {

            float[] mImageData = new float[cDims.size];

            for (int t = 0; t < box.time; t++) {
                for (int c = 0; c < box.channels; c++) {
                    int index = c * (projectC ? 1 : 0)
                            + t * (projectT ? 1 : 0) * cDims.channels;

                    int slice = source.getStackIndex(c + box.dark + 1, z + box.front + 1, t + box.early + 1);
                    float[] sImageData = stack.getVoxels(box.left, box.top, slice - 1, box.width, box.height, 1,
                            null);

                    for (int i = 0; i < sImageData.length; i++) {
                        int sx = i % box.width;
                        int sy = i / box.width;
                        int mi = index * box.area + cBox.width * sy + sx;

                        mImageData[mi] = Math.max(mImageData[mi], sImageData[i]);
                    }

                }
            }
            zSequence.setCellData(z, mImageData);
        }

    }

    private void setSliceSequenceOverlays() {

        Region5D r = processor.getSelectedRegion();

        if (r == null) {
            return;
        }

        zSequence.setOverlay(null);

        Region5D.BoundingBox5D box = r.getBoundingBox(source);

        int rz = r.getPosition().getZ() - box.front;
        int sz = source.getZ() - 1 - box.front;

        if (sz >= 0 && sz < box.depth) {
            int intensity = 1 + (rz == sz ? 1 : 0);
            zSequence.addCellBoxOverlay(sz, COLOR_HOVER, new BasicStroke(OVERLAY_SIZE + intensity));
        }

        zSequence.addCellBoxOverlay(rz, COLOR_SELECTION, new BasicStroke(OVERLAY_SIZE));
    }

    public static void copyDisplayRange(ImagePlus from, CompositeImage to) {
        int fp = from.getC();
        int tp = to.getC();

        if (from.getNChannels() != to.getNChannels()) {

            double vmin = Double.POSITIVE_INFINITY;
            double vmax = Double.NEGATIVE_INFINITY;

            for (int c = 0; c < from.getNChannels(); c++) {
                from.setPositionWithoutUpdate(c + 1, 0, 0);
                vmin = Math.min(vmin, from.getDisplayRangeMin());
                vmax = Math.max(vmax, from.getDisplayRangeMax());
            }

            for (int c = 0; c < to.getNChannels(); c++) {
                to.setPositionWithoutUpdate(c + 1, 0, 0);
                to.setDisplayRange(vmin, vmax);
            }

        } else {

            for (int c = 0; c < from.getNChannels(); c++) {
                from.setPositionWithoutUpdate(c + 1, 0, 0);
                to.setPositionWithoutUpdate(c + 1, 0, 0);
                to.setDisplayRange(from.getDisplayRangeMin(), from.getDisplayRangeMax());
            }
        }

        from.setPositionWithoutUpdate(fp, 0, 0);
        to.setPositionWithoutUpdate(tp, 0, 0);

        to.updateAllChannelsAndDraw();
    }

}
