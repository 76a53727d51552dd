/*
 * Reads and writes lists of 5D regions as CSV, and copies region pixels from a displayed ImageJ
 * hyperstack into new saved images. toCSV writes column names that fromCSV finds after
 * lowercasing, so its output can be read back. toFile and toMontage both get a bounding box for
 * each region from the displayed image and copy voxels one plane at a time. They place planes in
 * order with channel varying fastest, then depth, then time, and save with IJ.save. parseCSVRow
 * splits every line that fromCSV reads.
 */
package eu.lorrelia.fdaq.generate.cropperassistant;

import eu.lorrelia.fdaq.imagejext.Dimensions5D;
import eu.lorrelia.fdaq.imagejext.Position5D;
import eu.lorrelia.fdaq.imagejext.Region5D;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The CropperAssistantIO class contains routines for reading and writing files
 * used by the FDAQ CropperAssistant tool, as well as other processes.
 * */
public class CropperAssistantIO {

	/** Reads a CSV file from file describing a Region5D with the columns X, Y,
	 * with optional columns C, Z, T, width, height, channels, depth, and time.
	 * Throws an IllegalArgumentException if the columns X and/or Y are missing.
	 * */
	public static Region5D[] fromCSV(File file, Dimensions5D defaults) throws FileNotFoundException, IOException, IllegalArgumentException {
		List<Region5D> regions = new ArrayList<Region5D>();
		Map<String, Integer> columns = new HashMap<String, Integer>();
		int lineNumber = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			for(String line; (line = br.readLine()) != null; ) {
				lineNumber++;
				String[] f = parseCSVRow(line, ",", "\"");
				// The first line is always taken as the header; an empty file returns an empty
				// array without error.
				if(lineNumber == 1) {
					// Check headers
					for(int i = 0; i < f.length; i++) {
						// Header names are matched case-insensitively, so "Width" and "width" both
						// map here.
						String col = f[i].toLowerCase();
						columns.put(col, i);
					}
					int x = columns.getOrDefault("x", -1);
					int y = columns.getOrDefault("y", -1);
					if(x == -1 && y == -1) {
						throw new IllegalArgumentException("X and Y");
					} else if(x == -1) {
						throw new IllegalArgumentException("X");
					} else if(y == -1) {
						throw new IllegalArgumentException("Y");
					}
				} else {
					// Every row must have as many fields as the header, including columns not read
					// here such as "Region".
					if(f.length != columns.size()) {
						// Invalid row: doesn't have all the columns
						IJ.log("Warning: Malformed CSV file (line #" + lineNumber + ")");
						continue;
					}
					// Parse the row
					int xi = columns.getOrDefault("x", -1);
					int yi = columns.getOrDefault("y", -1);
					int ci = columns.getOrDefault("c", -1);
					int zi = columns.getOrDefault("z", -1);
					int ti = columns.getOrDefault("t", -1);
					int wi = columns.getOrDefault("width", -1);
					int hi = columns.getOrDefault("height", -1);
					int nci = columns.getOrDefault("channels", -1);
					int nzi = columns.getOrDefault("depth", -1);
					int nti = columns.getOrDefault("time", -1);
					try {
						// An empty field also throws NumberFormatException, so the row is skipped
						// and reading goes on.
						double x = Double.parseDouble(f[xi]);
						double y = Double.parseDouble(f[yi]);
						double c = ci < 0 ? 0 : Double.parseDouble(f[ci]);
						double z = zi < 0 ? 0 : Double.parseDouble(f[zi]);
						double t = ti < 0 ? 0 : Double.parseDouble(f[ti]);
						double width = wi < 0 ? defaults.getWidth() : Double.parseDouble(f[wi]);
						double height = hi < 0 ? defaults.getHeight() : Double.parseDouble(f[hi]);
						double channels = nci < 0 ? defaults.getChannels() : Double.parseDouble(f[nci]);
						double depth = nzi < 0 ? defaults.getDepth() : Double.parseDouble(f[nzi]);
						double time = nti < 0 ? defaults.getTime() : Double.parseDouble(f[nti]);
						// Values are read as doubles and rounded with Math.round, so "3.5" becomes
						// 4 and "-2.5" becomes -2.
						Position5D position = new Position5D((int)Math.round(x), (int)Math.round(y), (int)Math.round(c), (int)Math.round(z), (int)Math.round(t));
						Dimensions5D dimensions = new Dimensions5D((int)Math.round(width), (int)Math.round(height), (int)Math.round(channels), (int)Math.round(depth), (int)Math.round(time));
						regions.add(new Region5D(dimensions, position));
						
					} catch(NumberFormatException ex) {
						// Invalid row: contains invalid number format
						IJ.log("Warning: Malformed CSV file (line #" + lineNumber + ")");
					}
				}
			}
		}
		// Rows that were skipped are absent, so the array may be shorter than the number of data
		// lines.
		return regions.toArray(r -> new Region5D[r]);
	}

	/** Saves a CSV file describing a Region5D.
	 * @throws IOException */
	public static void toCSV(File file, Region5D[] regions) throws IOException {
		// FileWriter replaces any existing content of the file.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
			// The Region column holds a 1-based row index that fromCSV ignores.
			bw.write("Region,X,Y,C,Z,T,Width,Height,Channels,Depth,Time\n");
			for(int i = 0; i < regions.length; i++) {
				Position5D p = regions[i].getPosition();
				Dimensions5D d = regions[i].getDimensions();
				bw.write(String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d\n",
						i + 1, p.getX(), p.getY(), p.getC(), p.getZ(), p.getT(),
						d.getWidth(), d.getHeight(), d.getChannels(), d.getDepth(), d.getTime()));
			}
		}
	}

	/** Saves a Region5D region to a file. */
	public static void toFile(File file, Region5D region, ImagePlus displayed) {
		Region5D.BoundingBox5D bb = region.getBoundingBox(displayed);
		ImagePlus imp = IJ.createHyperStack(null, bb.width, bb.height,
				bb.channels, bb.depth, bb.time,
				displayed.getBitDepth());
		ImageStack src = displayed.getImageStack();

		// size is the voxel count of one plane, so plane k starts at offset k*size in allVoxels.
		int size = bb.width * bb.height;
		float[] allVoxels = new float[bb.width * bb.height * bb.depth * bb.channels * bb.time];
		for(int t = 0; t < bb.time; t++) {
			for(int z = 0; z < bb.depth; z++) {
				for(int c = 0; c < bb.channels; c++) {
					// Channel varies fastest: with 2 channels and 3 slices, c=1, z=2, t=1 gives 1
					// + 4 + 6 = 11.
					int dest_slice = c + z * bb.channels + t * bb.depth * bb.channels;
					// getStackIndex takes 1-based channel, slice and frame, so the 0-based box
					// offsets get +1 here.
					int src_slice = displayed.getStackIndex(c + bb.dark + 1, z + bb.front + 1, t + bb.early + 1);
					// getVoxels takes a 0-based plane index, hence the -1 on the 1-based stack
					// index.
					float[] voxels = src.getVoxels(bb.left, bb.top, src_slice - 1, bb.width, bb.height, 1, null);
					for(int i = 0; i < voxels.length; i++) {
						allVoxels[dest_slice * size + i] = voxels[i];
					}
				}
			}
		}

		ImageStack dst = imp.getStack();
		dst.setVoxels(0, 0, 0, bb.width, bb.height, bb.depth * bb.channels * bb.time, allVoxels);
		// Declaring channels, slices and frames lets the flat stack be read as a hyperstack in the
		// order built above.
		imp.setStack(dst, bb.channels, bb.depth, bb.time);

		// Copy display settings
		int slice = displayed.getCurrentSlice();
		// bb.dark and bb.bright are used as the first and last source channels, both inclusive and
		// 0-based. The display range of each is copied to the matching channel of the crop.
		for(int c = bb.dark; c <= bb.bright; c++) {
			displayed.setPositionWithoutUpdate(c + 1, 1, 1);
			imp.setPositionWithoutUpdate(c - bb.dark + 1, 1, 1);
			imp.setDisplayRange(displayed.getDisplayRangeMin(), displayed.getDisplayRangeMax());
		}
		// Moving through channels changed the displayed image's position, so its original slice is
		// restored.
		displayed.setSlice(slice);

		// Save to file and close
		IJ.save(imp, file.getAbsolutePath());
		imp.close();
	}

	/** Saves a montage containing the specified regions. */
	public static void toMontage(File file, Region5D[] regions, ImagePlus displayed) {
		// Every cell is sized to the largest region dimensions on each axis, so all regions fit
		// one shared cell shape.
		Dimensions5D max = new Dimensions5D(0, 0, 0, 0, 0);
		for(int i = 0; i < regions.length; i++) {
			Dimensions5D d = regions[i].getDimensions();
			max.setWidth(Math.max(max.getWidth(), d.getWidth()));
			max.setHeight(Math.max(max.getHeight(), d.getHeight()));
			max.setChannels(Math.max(max.getChannels(), d.getChannels()));
			max.setDepth(Math.max(max.getDepth(), d.getDepth()));
			max.setTime(Math.max(max.getTime(), d.getTime()));
		}
		int size = max.getWidth() * max.getHeight() * max.getChannels() * max.getDepth() * max.getTime();
		int cellsize = max.getWidth() * max.getHeight();
		Montage montage = new Montage(max, displayed.getBitDepth());
		montage.setCellCount(regions.length);
		for(int i = 0; i < regions.length; i++) {
			Region5D.BoundingBox5D bb = regions[i].getBoundingBox(displayed);
			ImageStack src = displayed.getImageStack();
			// A new zero-filled array per cell leaves any padding around a smaller box at zero.
			float[] voxels = new float[size];
			for(int t = 0; t < bb.time; t++) {
				for(int z = 0; z < bb.depth; z++) {
					for(int c = 0; c < bb.channels; c++) {
						// Strides use the shared cell sizes, not the box's own, so all cells share
						// one plane layout.
						int dest_slice = c + z * max.getChannels() + t * max.getDepth() * max.getChannels();
						int src_slice = displayed.getStackIndex(c + bb.dark + 1, z + bb.front + 1, t + bb.early + 1);
						float[] v = src.getVoxels(bb.left, bb.top, src_slice - 1, bb.width, bb.height, 1, null);

						// Align to centre
						int ox = (max.getWidth() - bb.width) / 2;
						int oy = (max.getHeight() - bb.height) / 2;
						// With integer division a 10-wide cell and a 7-wide box give ox = 1: one
						// zero column on the left, two on the right.
						for(int g = 0; g < v.length; g++) {
							int x = g % bb.width + ox;
							int y = g / bb.width + oy;
							voxels[dest_slice * cellsize + y * max.getWidth() + x] = v[g];
						}
					}
				}
			}
			montage.setCellData(i, voxels);
		}
		CropperAssistantDisplay.copyDisplayRange(displayed, montage);
		IJ.save(montage, file.getAbsolutePath());
	}

	/**
	 * Splits one line into fields; fieldSep and quoteSep may each be longer than one character.
	 * For example, a,"b,c",d gives a, b,c and d.
	 */
	public static String[] parseCSVRow(String input, String fieldSep, String quoteSep)
	{
		List<String> tokens = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean inQuoted = false;
		final int fieldSepLength = fieldSep.length();
		final int quoteSepLength = quoteSep.length();
		final int inputLength = input.length();
		boolean ignoreNext = false;
		for (int i = 0; i < inputLength; i++)
		{
			char ch = input.charAt(i);
			// A backslash makes the next character literal; a trailing backslash is dropped.
			if (ignoreNext) {
				sb.append(ch);
				ignoreNext = false;

			} else if(ch == '\\') {
				ignoreNext = true;

			} else if (quoteSepLength <= inputLength - i
					&& input.substring(i, i + quoteSepLength).equals(quoteSep))
			{
				inQuoted = !inQuoted;
				i += quoteSepLength - 1;

			} else if (!inQuoted
					&& fieldSepLength <= inputLength - i
					&& input.substring(i, i + fieldSepLength).equals(fieldSep))
			{
				tokens.add(sb.toString());
				sb = new StringBuilder();
				i += fieldSepLength - 1;

			} else
			{
				sb.append(ch);
			}
		}
		// The last field is always added, so an empty line gives one empty field and a trailing
		// separator gives an empty last field.
		tokens.add(sb.toString());
		return tokens.toArray(r -> new String[r]);
	}
}
