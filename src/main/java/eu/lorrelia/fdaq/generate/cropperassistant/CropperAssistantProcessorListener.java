/*
 * Notified when the set of regions has changed.
 */
package eu.lorrelia.fdaq.generate.cropperassistant;

public interface CropperAssistantProcessorListener {
	void regionsUpdated(CropperAssistantEvent e);
}
