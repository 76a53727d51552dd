package eu.lorrelia.fdaq.map.hyperstack2montage;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.MultiLineLabel;
import ij.plugin.PlugIn;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Image;

/** A plugin that converts a hyperstack to a montage.
 */
public class Hyperstack_To_Montage implements PlugIn, DialogListener {
    /** Default title template for montage. */
    private String DEFAULT_TITLE = "Hyperstack Montage of %s";
    /** Default aspect ratio for montage. */
    private double DEFAULT_RATIO = 1;
    /** Size units used for montage size label. */
    String[] SIZE_UNITS = new String[]{"bytes", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
    /**
     * Kept so dialogItemChanged can update them while the dialog is open.
     */
    private MultiLineLabel info_label;
    private Checkbox color_to_rgb_checkbox;

    /**
     * Set in run. getRowCol, getInfoMessage and getMontageDimensions read its size, so it must be
     * set before makeMontage is called.
     */
    private ImagePlus src_image;

    /**
     * Run method of the plugin.
     * 
     * @param s plugin argument
     */
    public void run(String s) {
        src_image = IJ.getImage();
        // The array order is width, height, channels, slices, frames, matching the array built in
        // getMontageDimensions.
        Dimensions image_dims = new Dimensions(src_image.getDimensions());

        // let's find the axis with highest slice count for default montage axis
        int default_axis_size = image_dims.slices;
        String default_axis = Axis.DEPTH;
        // Frames win only when they strictly exceed both other axes. Otherwise channels win only
        // when they exceed slices, so ties go to slices.
        if (image_dims.frames > image_dims.channels && image_dims.frames > image_dims.slices) {
            default_axis_size = image_dims.frames;
            default_axis = Axis.TIME;
        } else if (image_dims.channels > image_dims.slices) {
            default_axis_size = image_dims.channels;
            default_axis = Axis.CHANNELS;
        }

        // The default border is 1% of the mean of width and height, rounded up: 512 x 512 gives
        // ceil(5.12) = 6 px.
        int default_border_size = Math.round((float) Math.ceil(0.01f * (image_dims.width+image_dims.height)/2.f));
        int[] default_rc = getRowCol(DEFAULT_RATIO, default_axis_size);

        // create a dialog
        GenericDialogPlus dialog = new GenericDialogPlus("Hyperstack to montage");
        dialog.addStringField("Title:", DEFAULT_TITLE.formatted(src_image.getTitle()));
        dialog.addChoice("Montage axis:", Axis.values(0, 0, image_dims.channels, image_dims.slices, image_dims.frames), default_axis);
        // The ratio is entered per 100 and divided by 100 when it is read back.
        dialog.addNumericField("Ratio (width:height)", DEFAULT_RATIO * 100, 2, 8, ":100");
        dialog.addNumericField("Border size: ", default_border_size, 0, 3, " px");
        dialog.addCheckbox("Convert LUT to RGB", false);
        dialog.addMessage("Montage dimensions:");
        dialog.setInsets(0, 20, 0);
        dialog.addMessage(getInfoMessage(default_rc, default_border_size, default_axis, false));

        // add reference to checkbox and label (to update them on changes)
        color_to_rgb_checkbox = (Checkbox) dialog.getCheckboxes().lastElement();
        info_label = (MultiLineLabel) dialog.getMessage();

        dialog.addDialogListener(this);
        dialog.showDialog();

        if (dialog.wasCanceled())
            return;

        // get user data
        String title = dialog.getNextString();
        String montage_axis = dialog.getNextChoice();
        double ratio = dialog.getNextNumber() / 100;
        // Fractional borders are rounded up here: 2.2 gives 3.
        int border_size = (int)Math.round(Math.ceil(dialog.getNextNumber()));
        // RGB conversion applies only when montaging channels, even if the box is ticked.
        boolean color = dialog.getNextBoolean() && Axis.CHANNELS.equals(montage_axis);

        ImagePlus imp_montage = makeMontage(src_image, title, montage_axis, ratio, border_size, color);
        imp_montage.show();
    }

    /**
     * Make a montage from a hyperstack.
     * @param src Hyperstack to make montage of.
     * @param title Title to be used for the montage image.
     * @param axis Dimension along which the montage will be created. Dimension of other axes will be retained. Options are {@link Axis#DEPTH} Z, {@link Axis#TIME} T or {@link Axis#CHANNELS} C. X and Y are not supported.
     * @param ratio Ratio of image width to height - ratio <![CDATA[ & ]]> grid are interdependent.
     * @param border Border size in pixels between montage elements.
     * @param convertColor Convert greyscale images to Color to retain the LUT.
     * @return new montage image
     */
    public ImagePlus makeMontage(ImagePlus src, String title, String axis, double ratio, int border, boolean convertColor) {
        // Which axis is laid out in the montage grid
        final boolean do_channels = axis.equals(Axis.CHANNELS);
        final boolean do_slices = axis.equals(Axis.DEPTH);
        final boolean do_frames = axis.equals(Axis.TIME);

        if (title.isEmpty())
            title = DEFAULT_TITLE.formatted(src.getTitle());

        Dimensions image_dims = new Dimensions(src.getDimensions());
        // The tile count comes from the chosen axis only. The other axes keep their size in the
        // result.
        int[] rowcol = getRowCol(ratio, image_dims.getAxis(axis));
        Dimensions montage_dims = getMontageDimensions(rowcol, border, axis);
        // Create montage
        ImagePlus montage = IJ.createHyperStack(title, montage_dims.width, montage_dims.height, montage_dims.channels, montage_dims.slices, montage_dims.frames, convertColor ? 24 : src.getBitDepth());
        ImageStack montageStack = montage.getImageStack();

        // Saved so the display mode can be restored after colour rendering.
        int currentDisplayMode = src.getDisplayMode();
        // display mode 2 renders each channel with its own LUT
        if (convertColor)
            src.setDisplayMode(IJ.COLOR);

        // Copy pixels to montage in the correct position
        int counter = 0;
        // counter is the tile index and only follows the montaged axis. Every position along the
        // other axes reuses the same grid on its own montage plane.
        for (int c = 0; c < image_dims.channels; c += 1) {
            if (do_channels)
                counter = c;

            for (int z = 0; z < image_dims.slices; z += 1) {
                if (do_slices)
                    counter = z;

                for (int t = 0; t < image_dims.frames; t += 1) {
                    if (do_frames)
                        counter = t;

                    // Get pixels of the original image at [C,Z,T]
                    src.setPositionWithoutUpdate(c + 1, z + 1, t + 1);
                    // The montaged axis collapses to index 1. The other two keep their position.
                    int montage_index = montage.getStackIndex(do_channels ? 1 : c + 1, do_slices ? 1 : z + 1, do_frames ? 1 : t + 1);
                    ImageProcessor montage_processor = montageStack.getProcessor(montage_index);

                    // Tiles fill row by row. With 3 columns, 100 px tiles and a 5 px border, tile
                    // 4 starts at x = 1*105+5 = 110 and y = 110.
                    int border_x = counter % rowcol[1] * (image_dims.width + border) + border;
                    int border_y = (counter / rowcol[1]) * (image_dims.height + border) + border;

                    if (convertColor) {
                        Image image = src.getImage();
                        Object color_pixels = new ColorProcessor(image).getPixels();
                        copyPixels(color_pixels, montage_processor.getPixels(), 0, 0, image_dims.width, border_x, border_y, montage_dims.width, image_dims.width, image_dims.height);
                    } else {
                        Object pixels = src.getProcessor().getPixels();
                        copyPixels(pixels, montage_processor.getPixels(), 0, 0, image_dims.width, border_x, border_y, montage_dims.width, image_dims.width, image_dims.height);
                    }
                }
            }
        }

        // Restores the mode changed for colour conversion.
        src.setDisplayMode(currentDisplayMode);
        return montage;
    }

    /**
     * Method to copy a section of pixels from a ImageProcessor to another image dynamically identifying the raw pixel data type.
     * 
     * @param srcData pixels of the source
     * @param dstData pixels of the destination
     * @param srcX X position to start copying at in the source
     * @param srcY Y position to start copying at in the source
     * @param srcWidth Width of the source image
     * @param dstX X position to start copying to in the destination
     * @param dstY Y position to start copying to in the destination
     * @param dstWidth Width of the destination image
     * @param roiWidth Width of the tile to copy
     * @param roiHeight Height of the tile to copy
     */
    private void copyPixels(Object srcData, Object dstData, int srcX, int srcY, int srcWidth, int dstX, int dstY, int dstWidth, int roiWidth, int roiHeight) {
        // The destination is cast to the source's type, so both must share a pixel type. Any other
        // array type copies nothing.
        if (srcData instanceof byte[])
            copyPixels((byte[]) srcData, (byte[]) dstData, srcX, srcY, srcWidth, dstX, dstY, dstWidth, roiWidth, roiHeight);
        else if (srcData instanceof short[])
            copyPixels((short[]) srcData, (short[]) dstData, srcX, srcY, srcWidth, dstX, dstY, dstWidth, roiWidth, roiHeight);
        else if (srcData instanceof int[])
            copyPixels((int[]) srcData, (int[]) dstData, srcX, srcY, srcWidth, dstX, dstY, dstWidth, roiWidth, roiHeight);
        else if (srcData instanceof float[])
            copyPixels((float[]) srcData, (float[]) dstData, srcX, srcY, srcWidth, dstX, dstY, dstWidth, roiWidth, roiHeight);
    }

    /**
     * Overloaded method for {@link #copyPixels(Object, Object, int, int, int, int, int, int, int, int)},
     * but takes *byte* arrays for source and destination image instead.
     * 
     * @param srcData byte array of the source
     * @param dstData byte array of the destination
     * @param srcX X position to start copying at in the source
     * @param srcY Y position to start copying at in the source
     * @param srcWidth Width of the source image
     * @param dstX X position to start copying to in the destination
     * @param dstY Y position to start copying to in the destination
     * @param dstWidth Width of the destination image
     * @param roiWidth Width of the tile to copy
     * @param roiHeight Height of the tile to copy
     */
    private void copyPixels(byte[] srcData, byte[] dstData, int srcX, int srcY, int srcWidth, int dstX, int dstY, int dstWidth, int roiWidth, int roiHeight) {
        // Row-major: pixel (x, y) is at y * width + x. Nothing is bounds-checked, so the tile must
        // fit both arrays.
        for (int x = 0; x < roiWidth; ++x)
            for (int y = 0; y < roiHeight; ++y)
                dstData[(dstY + y) * dstWidth + dstX + x] = srcData[(srcY + y) * srcWidth + srcX + x];
    }

    /**
     * Overloaded method for {@link #copyPixels(Object, Object, int, int, int, int, int, int, int, int)},
     * but takes *short* arrays for source and destination image instead.
     * 
     * @param srcData short array of the source
     * @param dstData short array of the destination
     * @param srcX X position to start copying at in the source
     * @param srcY Y position to start copying at in the source
     * @param srcWidth Width of the source image
     * @param dstX X position to start copying to in the destination
     * @param dstY Y position to start copying to in the destination
     * @param dstWidth Width of the destination image
     * @param roiWidth Width of the tile to copy
     * @param roiHeight Height of the tile to copy
     */
    private void copyPixels(short[] srcData, short[] dstData, int srcX, int srcY, int srcWidth, int dstX, int dstY, int dstWidth, int roiWidth, int roiHeight) {
        for (int x = 0; x < roiWidth; ++x)
            for (int y = 0; y < roiHeight; ++y)
                dstData[(dstY + y) * dstWidth + dstX + x] = srcData[(srcY + y) * srcWidth + srcX + x];
    }

    /**
     * Overloaded method for {@link #copyPixels(Object, Object, int, int, int, int, int, int, int, int)},
     * but takes *integer* arrays for source and destination image instead.
     * 
     * @param srcData integer array of the source
     * @param dstData integer array of the destination
     * @param srcX X position to start copying at in the source
     * @param srcY Y position to start copying at in the source
     * @param srcWidth Width of the source image
     * @param dstX X position to start copying to in the destination
     * @param dstY Y position to start copying to in the destination
     * @param dstWidth Width of the destination image
     * @param roiWidth Width of the tile to copy
     * @param roiHeight Height of the tile to copy
     */
    private void copyPixels(int[] srcData, int[] dstData, int srcX, int srcY, int srcWidth, int dstX, int dstY, int dstWidth, int roiWidth, int roiHeight) {
        for (int x = 0; x < roiWidth; ++x)
            for (int y = 0; y < roiHeight; ++y)
                dstData[(dstY + y) * dstWidth + dstX + x] = srcData[(srcY + y) * srcWidth + srcX + x];
    }

    /**
     * Overloaded method for {@link #copyPixels(Object, Object, int, int, int, int, int, int, int, int)},
     * but takes *float* arrays for source and destination image instead.
     * 
     * @param srcData float array of the source
     * @param dstData float array of the destination
     * @param srcX X position to start copying at in the source
     * @param srcY Y position to start copying at in the source
     * @param srcWidth Width of the source image
     * @param dstX X position to start copying to in the destination
     * @param dstY Y position to start copying to in the destination
     * @param dstWidth Width of the destination image
     * @param roiWidth Width of the tile to copy
     * @param roiHeight Height of the tile to copy
     */
    private void copyPixels(float[] srcData, float[] dstData, int srcX, int srcY, int srcWidth, int dstX, int dstY, int dstWidth, int roiWidth, int roiHeight) {
        for (int x = 0; x < roiWidth; ++x)
            for (int y = 0; y < roiHeight; ++y)
                dstData[(dstY + y) * dstWidth + dstX + x] = srcData[(srcY + y) * srcWidth + srcX + x];
    }

    /**
     * Method to return the number of rows and columns, given an aspect ratio and a intended
     * montage (the third-dimension not displayed).
     * 
     * @param ratio Desired aspect ratio (width / height)
     * @param axis_size Number of tiles to place in the montage
     * @return integer array with the number of rows and columns ({montage rows, montage columns})
     */
    private int[] getRowCol(double ratio, int axis_size) {
        // Calculate the number of row and columns
        int src_w = src_image.getWidth();
        // columns = ceil(sqrt(n * ratio * h / w)), at least 1, and rows cover the remaining tiles.
        // For 10 square tiles at ratio 1 this gives 4 columns and 3 rows.
        int columns = (int) Math.max(1.0, Math.ceil(Math.sqrt(axis_size * ratio * src_image.getHeight() / src_w)));
        int rows = (int) Math.round(Math.ceil(axis_size * 1f / columns));
        return new int[]{rows, columns};
    }

    /**
     * Returns an information message to use in the dialog.
     * 
     * @param rowcol Integer array with the number of rows and columns
     * @param border Size of the border between the image tiles in pixels
     * @param axis Three-dimensional axis to display in the montage (time, channels or depth)
     * @param rgb_conversion Whether the montage is converted to RGB
     * @return information message string
     */
    private String getInfoMessage(int[] rowcol, int border, String axis, boolean rgb_conversion) {
        // An estimate only. RGB counts 3 bytes per pixel.
        Dimensions dims = getMontageDimensions(rowcol, border, axis);
        // Calculate approximate memory usage
        double bytes = (double) dims.width * dims.height * dims.channels * dims.slices * dims.frames * (rgb_conversion ? 3 : src_image.getBytesPerPixel());
        // Format size unit
        int counter = 0;
        // Divides by 1000 while above 1200, so 1500 bytes shows as 1.50 kB and 1100 stays in
        // bytes.
        while (bytes > 1200 && counter < SIZE_UNITS.length-1) {
            bytes /= 1000;
            ++counter;
        }

        return String.format("Rows: %d\nColumns: %d\nXYCZT: %s\nSize: %.2f %s", rowcol[0], rowcol[1], dims.toString(), bytes, SIZE_UNITS[counter]);
    }

    private Dimensions getMontageDimensions(int[] rc, int border, String axis) {
        Dimensions src_dims = new Dimensions(src_image.getDimensions());
        // Add extra space required to display the desired number of images in border and number of rows and columns
        int width = (src_dims.width + border) * rc[1] + border;
        int height = (src_dims.height + border) * rc[0] + border;

        // The montaged axis shrinks to 1, and the XY plane grows to hold the grid.
        return new Dimensions(new int[]{width, height, axis.equals(Axis.CHANNELS) ? 1 : src_dims.channels, axis.equals(Axis.DEPTH) ? 1 : src_dims.slices, axis.equals(Axis.TIME) ? 1 : src_dims.frames});
    }

    @Override
    public boolean dialogItemChanged(GenericDialog genericDialog, AWTEvent e) {
        GenericDialogPlus dialog = (GenericDialogPlus)genericDialog;
        // With a null event the fields are only consumed in order, with no label update, and are
        // accepted.
        if (e == null) {
            // load parameters from recorders
            dialog.getNextString();
            dialog.getNextChoice();
            dialog.getNextNumber();
            dialog.getNextNumber();
            dialog.getNextBoolean();
            return true;
        }

        // Reset the dialog field counters
        dialog.resetCounters();

        // Determine the number of rows and columns
        dialog.getNextString();
        String axis = dialog.getNextChoice();
        double ratio = dialog.getNextNumber() / 100;
        double d_border_size = dialog.getNextNumber();
        boolean convert_to_rgb = dialog.getNextBoolean() && Axis.CHANNELS.equals(axis);
        // Reset the counters again
        dialog.resetCounters();

        // freeze "convert to color" checkbox for options other than channels
        color_to_rgb_checkbox.setEnabled(Axis.CHANNELS.equals(axis));

        // calculate montage parameters
        if (Double.isNaN(ratio) || ratio <= 0) {
            // Returning false leaves the preview blank and disables OK until the ratio is
            // positive.
            info_label.setText("Rows: --\nColumns: --\nXYCZT: --\nSize: --");
            return false;
        }

        Dimensions src_dims = new Dimensions(src_image.getDimensions());
        int[] rowcol = getRowCol(ratio, src_dims.getAxis(axis));

        if (Double.isNaN(d_border_size) || d_border_size < 0) {
            // Rows and columns are still shown. Only the size-dependent parts are blanked.
            info_label.setText(String.format("Rows: %d\nColumns: %d\nXYCZT: --\nSize: --", rowcol[0], rowcol[1]));
            return false;
        }
        int border_size = (int) Math.round(d_border_size);

        // update the info label
        info_label.setText(getInfoMessage(rowcol, border_size, axis, convert_to_rgb));
        return true;
    }
}
