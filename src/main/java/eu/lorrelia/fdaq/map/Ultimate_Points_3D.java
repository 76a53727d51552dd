/*
 * Keeps the old map-package class name working as a subclass of the transform-package version,
 * logging a relocation notice on each run.
 */
package eu.lorrelia.fdaq.map;

import ij.IJ;

public class Ultimate_Points_3D extends
		eu.lorrelia.fdaq.transform.Ultimate_Points_3D {
	@Override
	public void run(String arg) {
		IJ.log("---=== Deprecation notice ===---");
		IJ.log("The plugin 'Ultimate Points (3D)' as been moved and renamed.");
		IJ.log("Update your macro and scripts accordingly:");
		IJ.log("Old name: Ultimate Points (3D)");
		IJ.log("Old path: eu.lorrelia.fdaq.map.Ultimate_Points_3D");
		IJ.log("New name: Ultimate Points 3D");
		IJ.log("New path: eu.lorrelia.fdaq.transform.Ultimate_Points_3D");
		// The notice is logged first, and then the parent run does all the actual work with the
		// same argument.
		super.run(arg);
	}
}
