/*
 * Keeps the old map-package class name working as a subclass of the transform-package version,
 * adding only a relocation notice written to the ImageJ log.
 */
package eu.lorrelia.fdaq.map;

import ij.IJ;

public class Difference_of_Gaussians extends
		eu.lorrelia.fdaq.transform.Difference_of_Gaussians {
	public Difference_of_Gaussians() {
		super();
		// The notice is logged after the parent constructor finishes, and again each time an
		// instance is created.
		IJ.log("---=== Deprecation notice ===---");
		IJ.log("The plugin 'Difference of Gaussians' as been moved and renamed.");
		IJ.log("Update your macro and scripts accordingly:");
		IJ.log("Old name: Difference of Gaussians");
		IJ.log("Old path: eu.lorrelia.fdaq.map.Difference_of_Gaussians");
		IJ.log("New name: Difference of Gaussians...");
		IJ.log("New path: eu.lorrelia.fdaq.transform.Difference_of_Gaussians");
	}
}
