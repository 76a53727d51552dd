/*
 * Saves the current ImageJ image to disk as a gzip-compressed TIFF. run takes the target path from
 * macro options or, failing that, from a save dialog. saveImagePlusAs resolves a directory and a
 * file name ending in .tif.gz. save opens a gzip stream over the file and passes it to the
 * single-slice or stack writer, which fills the image's FileInfo with metadata and lets
 * TiffEncoder write into the stream. On success the image is retitled and linked to the new file.
 */
package eu.lorrelia.fdaq.io;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.VirtualStack;
import ij.WindowManager;
import ij.gui.Plot;
import ij.io.FileInfo;
import ij.io.FileSaver;
import ij.io.RoiEncoder;
import ij.io.SaveDialog;
import ij.io.TiffEncoder;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class Save_TIFFGZ implements PlugIn {
    /**
     * Suffix appended after the TIFF extension by fixExtension; a name counts as finished only
     * when it ends with a TIFF extension followed by this.
     */
    public static final String COMPRESSION = "gz";
    /**
     * Extensions accepted as TIFF, matched case-insensitively; the first is the default when a
     * name has none.
     */
    public static final String[] TIFF_EXTENSIONS = {"tif", "tiff"};

    @Override
    public void run(String in) {
        // Only the active image is saved; with none open, ImageJ's no-image message is shown and
        // nothing is written.
        final ImagePlus imp = WindowManager.getCurrentImage();
        if (imp==null) {
            IJ.noImage();
            return;
        }
        try {
            // The path comes from the "save" macro key, with the whole options string as its
            // default; a NullPointerException while reading it falls back to the dialog with a
            // null path.
            saveImagePlusAs(imp, Macro.getValue(Macro.getOptions(), "save", Macro.getOptions()));
        } catch (NullPointerException npe) {
            saveImagePlusAs(imp, null);
        }
    }

    public void saveImagePlusAs(ImagePlus imp, String path) {
        String directory, fileName;
        // The title is normalised first so that a directory target still gets a valid .tif.gz file
        // name.
        String title = fixExtension(imp.getTitle());
        // A null or empty path opens the dialog; cancelling it gives a null name, which ends the
        // call at the check below.
        if (path==null || path.length()==0) {
            SaveDialog sd = new SaveDialog("Save file in TIFF.GZ format",
                    title, "."+COMPRESSION);
            directory = sd.getDirectory();
            fileName = fixExtension(sd.getFileName());
        } else {
            File f = new File(path);
            // For an existing directory, the normalised image title becomes the file name.
            if (f.isDirectory()) {
                directory = path;
                fileName = title;
            } else {
                directory = f.getAbsoluteFile().getParent(); // a bare file name goes to the working folder
                fileName = fixExtension(f.getName());
            }
        }
        if (fileName==null || fileName.length()==0)
            return;

        // Any IOException is shown to the user rather than rethrown, and the status bar is cleared
        // on every outcome.
        try {
            save(imp, directory, fileName);
        } catch (IOException e) {
            IJ.error("Unable to save " + fileName + ": " + e.getLocalizedMessage());
            return;
        } finally {
            IJ.showStatus("");
        }
    }

    private void save(ImagePlus imp, String directory, String fileName) throws IOException {
        // The separator is added only to a non-empty directory, so an empty one leaves the name
        // relative to the working folder.
        if (!directory.endsWith(File.separator) && directory.length() > 0)
            directory += File.separator;
        File f = new File(directory+fileName);
        f.createNewFile();
        // try-with-resources closes the gzip stream before the file stream, so the gzip trailer is
        // written before the file closes.
        try (FileOutputStream fos = new FileOutputStream(f);
             GZIPOutputStream gzos = new GZIPOutputStream(fos)) {
            FileInfo fi = imp.getFileInfo();
            boolean saved = false;
            // The slice count decides which writer fills the metadata; both write the whole TIFF
            // into the same stream.
            if (fi.nImages==1)
                saved = saveSingleSlice(imp, fi, gzos);
            else
                saved = saveStack(imp, fi, gzos);
            // 2 is FileInfo's TIFF file format
            if (saved)
                updateImagePlusWithFileInfo(imp, fi, f, FileInfo.TIFF);
        } catch (IOException e) {
            IJ.log("*** ERROR: " + e.getMessage());
            f.delete(); // leave no truncated file
            throw e;
        }


    }

    private boolean saveSingleSlice(ImagePlus imp, FileInfo fi, GZIPOutputStream gzos) throws IOException {
        // If the FileInfo reports several images, the call is passed to the stack writer.
        if (fi.nImages>1)
            return saveStack(imp, fi, gzos);
        fi.info = (String)imp.getInfoProperty();
        Object label = imp.getProperty("Label");
        // A slice label is stored only when the "Label" property is a String.
        if (label!=null && label instanceof String)
            fi.sliceLabels = new String[] {  (String)label };
        fi.description = new FileSaver(imp).getDescriptionString();
        if (imp.getProperty("thePlot")!=null)
            fi.plot = ((Plot)imp.getProperty("thePlot")).toByteArray();
        // The ROI and overlay are stored in the TIFF so they come back when the file is reopened.
        fi.roi = RoiEncoder.saveAsByteArray(imp.getRoi());
        fi.overlay = FileSaver.getOverlay(imp);
        TiffEncoder encoder = new TiffEncoder(fi);
        encoder.write(gzos);
        return true;
    }

    private boolean saveStack(ImagePlus imp, FileInfo fi, GZIPOutputStream gzos) throws IOException {
        if (fi.nImages==1)
            return saveSingleSlice(imp, fi, gzos);
        ImageStack stack = imp.getStack();
        boolean virtualStack = stack.isVirtual();
        // Attaching the virtual stack lets the encoder fetch its slices while writing.
        if (virtualStack)
            fi.virtualStack = (VirtualStack)stack;
        FileSaver fs = new FileSaver(imp);
        fi.info = (String)imp.getInfoProperty();
        fi.description = fs.getDescriptionString();
        if (virtualStack ) {
            String[] labels = null;
            stack = imp.getStack();
            for (int i=1; i<=stack.getSize(); i++) {
                String label = stack.getSliceLabel(i);
                // If slice 1 has no label, sliceLabels stays null. Otherwise every label is
                // copied, nulls included: three slices labelled "a", null, "c" give ["a", null,
                // "c"].
                if (i==1 && label==null) break;
                if (labels==null) labels = new String[stack.getSize()];
                labels[i-1] = label;
            }
            fi.sliceLabels = labels;
        } else {
            fi.sliceLabels = imp.getStack().getSliceLabels();
        }
        fi.roi = RoiEncoder.saveAsByteArray(imp.getRoi());
        fi.overlay = FileSaver.getOverlay(imp);
        // Composite images also store per-channel display ranges and LUTs.
        if (imp.isComposite())
            fs.saveDisplayRangesAndLuts(imp, fi);
        TiffEncoder encoder = new TiffEncoder(fi);
        encoder.write(gzos);
        return true;
    }

    private void updateImagePlusWithFileInfo(ImagePlus imp, FileInfo fi, File f, int type) {
        // Marks the image as saved and points it at the new file, keeping any open-next settings
        // from the file it was first opened from.
        imp.changes = false;
        fi.fileFormat = type;
        FileInfo ofi = imp.getOriginalFileInfo();
        if (ofi!=null) {
            fi.openNextName = ofi.openNextName;
            fi.openNextDir = ofi.openNextDir;
        }
        fi.fileName = f.getName();
        fi.directory = f.getParentFile().getAbsolutePath();
        fi.description = null;
        imp.setTitle(fi.fileName);
        imp.setFileInfo(fi);
    }

    /**
     * Case-insensitive: "x.TIF.GZ" is unchanged, "scan.tif" becomes "scan.tif.gz", "scan" becomes
     * "scan.tif.gz", and null or empty gives null.
     */
    private String fixExtension(String fileName) {
        if (fileName==null || fileName.length()==0) return null;
        for (String ext: TIFF_EXTENSIONS) {
            if (fileName.toLowerCase().endsWith("." + ext + "." + COMPRESSION))
                return fileName;
        }
        for (String ext: TIFF_EXTENSIONS) {
            if (fileName.toLowerCase().endsWith("." + ext))
                return fileName + "." + COMPRESSION;
        }
        return fileName+"."+TIFF_EXTENSIONS[0]+"."+COMPRESSION;
    }

}
