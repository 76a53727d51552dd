/*
 * Receives notice of an image being updated or closed.
 */
package eu.lorrelia.fdaq.generate.cropperassistant;

public interface CropperAssistantDisplayListener {
	void imageUpdated(CropperAssistantEvent e);
	void imageClosed(CropperAssistantEvent e);
}
