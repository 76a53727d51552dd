package eu.lorrelia.fdaq.utilities.superdroplet;

public class Super_Droplet_On_Top extends Super_Droplet {
	/**
	 * This class launches Super_Droplet in "always on top" mode
	 */
	public Super_Droplet_On_Top() {
		super();
		// Runs after super(), so it overrides any always-on-top setting the parent constructor
		// made.
		this.setAlwaysOnTop(true);
	}
}
