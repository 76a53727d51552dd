/*
 * Event passed to listeners; it carries no data beyond its type.
 */
package eu.lorrelia.fdaq.generate.cropperassistant;

public class CropperAssistantEvent {

	public CropperAssistantEvent() {
	}
}
