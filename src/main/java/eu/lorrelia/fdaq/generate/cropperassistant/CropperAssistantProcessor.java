package eu.lorrelia.fdaq.generate.cropperassistant;

import eu.lorrelia.fdaq.imagejext.Position5D;
import eu.lorrelia.fdaq.imagejext.Region5D;

import ij.measure.Calibration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The CropperAssistantProcessor class is the editor backend for the CropperAssistant
 * window. It takes as input a set of image cropping requests consisting of regions described
 * in the FDAQImage 5D XYCZT coordinate system. It provides the functions to add,
 * remove, merge, sort, etc regions, as well as their enabled/disabled state.
 * */
public class CropperAssistantProcessor {
	
	private List<CropperAssistantProcessorListener> listeners;
	private List<Region5D> regions;
	private int selectedRegionIndex;
	private String regionOrder;
	
	public CropperAssistantProcessor() {
		listeners = new ArrayList<CropperAssistantProcessorListener>();
		regions = new ArrayList<Region5D>();
		selectedRegionIndex = -1;
		regionOrder = "TZCYX";
	}

	/** Adds a new region. The new region is selected, replacing the
	 * previously selected region.
	 * */
	public void addRegion(Region5D region) {
		addRegion(region, false, true);
	}
	
	/** Adds a new region. The new region is selected, replacing the
	 * previously selected region. */
	public void addRegion(Region5D region, boolean noUpdate, boolean autoSort) {
		if(region == null)
			return;
		
		// Add region to regions list
		regions.add(region);
		// The new region is selected before sorting; sortRegions keeps it selected at its new
		// index.
		setSelectedRegionIndex(regions.size() - 1);
		
		// If autoSort enabled
		if(autoSort)
			sortRegions();
		
		// Update GUI
		if(!noUpdate)
			notifyListeners();
	}
	
	/** Adds an array of new regions. */
	public void addRegions(Region5D[] regions) {
		if(regions.length == 0)
			return;
		
		// Add all regions
		for(int i = 0; i < regions.length; i++) {
			// Sorting and notifying are done once after all regions are added, and the last
			// non-null region ends up selected. An empty array returns without notifying.
			addRegion(regions[i], true, false);
		}
		
		// Sort regions
		sortRegions();
		
		// Update GUI
		notifyListeners();
	}
	
	/** Loops over all of the current regions. */
	public void forEachRegion(Consumer<Region5D> f) {
		regions.forEach(f);
	}
	
	/** Sets the regionOrder, automatically updating and notifying listeners. */
	public void setRegionOrder(String order) {
		regionOrder = order;
		sortRegions();
		notifyListeners();
	}
	
	/** Returns the ordering string that controls how regions
	 * are presented in the list. Each letter of XYCZT selects a
	 * dimension to compare, in order of priority, where uppercase
	 * is ascending and lowercase is descending order. "TZCYX"
	 * orders by t, then z, c, y and x, all in ascending order.
	 * */
	public String getRegionOrder() {
		return regionOrder;
	}

	/** Sorts the regions according to the region ordering scheme.
	 * @see getRegionOrder
	 * */
	private void sortRegions() {
		// The selection is remembered by object and found again with indexOf after sorting, so it
		// follows the region rather than its old index.
		Region5D current = getSelectedRegion();
		regions.sort(new Comparator<Region5D>() {
			@Override
			public int compare(Region5D r0, Region5D r1) {
				// Null regions sort last. Letters outside XYCZT are skipped, and regions equal on
				// every letter keep their current order because the sort is stable.
				if(r0 == null && r1 == null) {
					return 0;
				} else if(r0 == null) {
					return 1;
				} else if(r1 == null) {
					return -1;
				} else {
					Position5D p0 = r0.getPosition();
					Position5D p1 = r1.getPosition();
					for(int i : regionOrder.chars().toArray()) {
						int d = 0;
						switch(i) {
						case 'X':
							d = Integer.compare(p0.getX(), p1.getX());
							break;
						case 'x':
							d = Integer.compare(p1.getX(), p0.getX());
							break;
						case 'Y':
							d = Integer.compare(p0.getY(), p1.getY());
							break;
						case 'y':
							d = Integer.compare(p1.getY(), p0.getY());
							break;
						case 'Z':
							d = Integer.compare(p0.getZ(), p1.getZ());
							break;
						case 'z':
							d = Integer.compare(p1.getZ(), p0.getZ());
							break;
						case 'C':
							d = Integer.compare(p0.getC(), p1.getC());
							break;
						case 'c':
							d = Integer.compare(p1.getC(), p0.getC());
							break;
						case 'T':
							d = Integer.compare(p0.getT(), p1.getT());
							break;
						case 't':
							d = Integer.compare(p1.getT(), p0.getT());
							break;
						}
						if(d != 0)
							return d;
					}
					return 0;
				}
			}
		});
		setSelectedRegionIndex(regions.indexOf(current));
	}
	
	/** Returns the number of regions.
	 * @param includeDisabled Set to true to include disabled regions in the total count.
	 * */
	public int getNumberOfRegions(boolean includeDisabled) {
		int count = regions.size();
		if(!includeDisabled)
			count = (int)regions.stream().filter(r -> r.isEnabled()).count();
		return count;
	}
	
	/** Sets the selected region index, or -1 if the index is out of range. */
	public void setSelectedRegionIndex(int index) {
		if(index < 0 || index >= regions.size())
			index = -1;
		selectedRegionIndex = index;
	}
	
	/** Returns the current selected region index. */
	public int getSelectedRegionIndex() {
		return selectedRegionIndex;
	}
	
	/** Returns the region currently selected, or null if no region is
	 * selected.
	 * */
	public Region5D getSelectedRegion() {
		// An index of -1, or one left stale by close(), throws here and is reset to -1.
		try {
			return regions.get(selectedRegionIndex);
		} catch(IndexOutOfBoundsException e) {
			setSelectedRegionIndex(-1);
			return null;
		}
	}
	
	/** Returns the region at the specified index, or null if no such index exists.
	 * @see getRegionIndex
	 * @see getSelectedRegion
	 * */
	public Region5D getRegion(int index) {
		if(index < 0 || index >= regions.size())
			return null;
		return regions.get(index);
	}
	
	/** Gets the region index of the specified region object. */
	public int getRegionIndex(Region5D region) {
		if(region == null)
			return -1;
		return regions.indexOf(region);
	}
	
	/** Removes all regions matching the given predicate. */
	public void removeRegions(Predicate<Region5D> predicate) {
		// If the selected region is removed, the selection becomes -1.
		Region5D selected = getSelectedRegion();
		regions.removeIf(predicate);
		setSelectedRegionIndex(getRegionIndex(selected));
		notifyListeners();
	}
	
	/** Adds a CropperAssistantListener to the list. */
	public void addCropperAssistantListener(CropperAssistantProcessorListener l)
	{
		listeners.add(l);
	}
	
	/** Removes a CropperAssistantListener from the list. */
	public void removeCropperAssistantListener(CropperAssistantProcessorListener l)
	{
		// Removes one occurrence only, so a listener added twice stays registered once.
		if(listeners.contains(l))
			listeners.remove(l);
	}
	
	/** Returns an array of all the CropperAssistantProcessorListeners added to
	 * this CropperAssistantProcessor.
	 * */
	public CropperAssistantProcessorListener[] getCropperAssistantProcessorListeners()
	{
		return listeners.toArray(c -> new CropperAssistantProcessorListener[c]);
	}
	
	private void notifyListeners()
	{
		// Each listener gets its own event object.
		listeners.forEach(l -> l.regionsUpdated(new CropperAssistantEvent()));
	}
	
	/** Clears all regions, closing this class. */
	public void close() {
		// Listeners and the selection index are left unchanged.
		regions.clear();
	}
	
	/** Enables all regions closer than the specified maximum distance. Successively enables regions
	 * via a breadth-first search algorithm in a wave-like fashion from the selected region until no more
	 * regions can be enabled.
	 * @param dist The selection distance.
	 * @param dt The maximum time difference.
	 * @param dc The maximum channel difference.
	 * @param calibration The image calibration.
	 * @param includeDisabledRegions True to include previously disabled regions in the window when testing for recursively enabled regions.
	 * */
	public void cluster(double dist, double dt, double dc, Calibration calibration, boolean includeDisabledRegions) {	
		Region5D baseRegion = getSelectedRegion();
		// Requires a selected region.
		if(baseRegion == null)
			throw new NullPointerException();
		Position5D baseRegionPos = baseRegion.getPosition();
		List<Region5D> temporaryRegions = new ArrayList<Region5D>();
		for(Region5D other : regions) {
			// The base region is always a candidate. Every other candidate is disabled below and
			// re-enabled only if reached, while non-candidates keep their enabled state.
			if(other != baseRegion) { // Always include itself
				if(!includeDisabledRegions && !other.isEnabled())
					continue; // Skip over these regions

				// A negative time or channel difference restricts to the base region's frame or channel
				if(dt < 0.0 && other.getPosition().getT() != baseRegionPos.getT())
					continue;
				if(dc < 0.0 && other.getPosition().getC() != baseRegionPos.getC())
					continue;
			}

			temporaryRegions.add(other);
			other.setEnabled(false); // Temporarily disable this region
		}
		
		// Successively enable regions closer than the specified distance
		List<Region5D> enabledRegions = new ArrayList<Region5D>();
		List<Region5D> searchRegions = new ArrayList<Region5D>();
		baseRegion.setEnabled(true);
		enabledRegions.add(baseRegion);
		searchRegions.add(baseRegion);
		double dist2 = dist * dist;
		// Without a frame interval, dt counts frames directly. With interval 10 and dt 30, regions
		// up to 3 frames apart pass.
		double interval = (calibration.frameInterval == 0.0) ? 1.0 : calibration.frameInterval;
		while(searchRegions.size() > 0) {
			// Snapshot of the current wave; regions found during it are searched in the next wave.
			Region5D[] centers = searchRegions.toArray(c -> new Region5D[c]);
			searchRegions.clear();
			for(Region5D center : centers) {
				for(Region5D other : temporaryRegions) {
					if(enabledRegions.contains(other))
						continue; // Already enabled
					if(searchRegions.contains(other))
						continue; // Already in search list

					// Test distance on t and c axes first
					// (fast sequential return)
					Position5D p0 = other.getPosition();
					Position5D p1 = center.getPosition();
					// Here a dt or dc of zero or less sets no limit between hops; negative values
					// were already applied against the base region when choosing candidates.
					if(dt > 0.0 && Math.abs(p0.getT() - p1.getT()) > dt / interval)
						continue;
					if(dc > 0.0 && Math.abs(p0.getC() - p1.getC()) > dc)
						continue;
					
					// Test squared spatial distance
					if(p0.distance2(p1, calibration) <= dist2) {
						other.setEnabled(true); // Save enabled state
						enabledRegions.add(other);
						searchRegions.add(other);
					}
				}
			}
		}
		
		// Re-select the current region
		setSelectedRegionIndex(regions.indexOf(baseRegion));

		// Sort regions
		sortRegions();

		// Update GUI
		notifyListeners();
	}
	
	/**	Merges all regions closer than the specified maximum distance.
	 * @param dist The selection distance.
	 * @param dt The maximum time difference.
	 * @param dc The maximum channel difference.
	 * @param calibration The image calibration.
	 * @param mergeAllRegions True to include both enabled and disabled regions in the merger.
	 * */
	public void merge(double dist, double dt, double dc, Calibration calibration, boolean mergeAllRegions) {
		List<Region5D> mergeRegions = new ArrayList<Region5D>();
		for(Region5D region : regions) {
			if(!mergeAllRegions && !region.isEnabled())
				continue;
			mergeRegions.add(region);
		}
		
		// Repeat until no more regions are merged
		int previousListSize = -1;
		// A pass never grows the list, so the loop ends at the first pass that merges nothing.
		while(previousListSize != mergeRegions.size()) {
			previousListSize = mergeRegions.size();
			mergeRegions = merge(dist, dt, dc, mergeRegions, calibration);
		}
		
		// Add back regions that were completely excluded from this merge
		if(!mergeAllRegions) {
			for(Region5D region : regions) {
				if(region.isEnabled())
					continue;
				mergeRegions.add(region);
			}
		}
		
		// The last region is selected before sorting, and sortRegions then keeps that same object
		// selected.
		regions = mergeRegions;
		
		// Re-select the last region
		setSelectedRegionIndex(regions.size() - 1);

		// Sort regions
		sortRegions();

		// Update GUI
		notifyListeners();
	}
	
	/** Merges adjacent regions closer than the given maximum distance
	 * (in position units, not pixel units).
	 * */
	private List<Region5D> merge(double dist, double dt, double dc, List<Region5D> oldList, Calibration calibration) {
		// TODO: This is an O(N^2) algorithm. Use k-dimensional grids to improve this.
		
		// Build the adjacency lists of all pairs of nearby regions
		double dist2 = dist * dist;
		int N = oldList.size();
		double interval = (calibration.frameInterval == 0.0) ? 1.0 : calibration.frameInterval;
		List<List<Integer>> frames = new ArrayList<List<Integer>>();
		for(int i = 0; i < N; i++) {
			frames.add(new ArrayList<Integer>());
		}
		// Each close pair is recorded in both adjacency lists. Unlike cluster, dt and dc always
		// apply: 0 allows only the same frame or channel, and a negative value excludes every
		// pair.
		for(int i = 0; i < N - 1; i++) {
			Position5D p0 = oldList.get(i).getPosition();
			List<Integer> adjacent = frames.get(i);
			for(int j = i + 1; j < N; j++) {
				Position5D p1 = oldList.get(j).getPosition();

				// Test distance on t and c axes first
				// (fast sequential return)
				if(Math.abs(p1.getT() - p0.getT()) > dt / interval)
					continue; // Too far away in time
				if(Math.abs(p1.getC() - p0.getC()) > dc)
					continue; // Too far away in channels

				// Test squared spatial distance
				if(p0.distance2(p1, calibration) > dist2)
					continue;

				List<Integer> neighbours = frames.get(j);
				adjacent.add(j);
				neighbours.add(i);
			}
		}

		// Order the frames by number of adjacent frames
		// (greatest first)
		List<Integer> order = new ArrayList<Integer>();
		for(int i = 0; i < frames.size(); i++)
			order.add(i);
		// Most-connected regions are handled first. The sort is stable, so ties keep list order.
		order.sort(Comparator.comparingInt(i -> -frames.get(i).size()));

		// Build a list of new frames with the new average
		// positions
		List<Integer> digested = new ArrayList<Integer>();
		List<Region5D> newList = new ArrayList<Region5D>();
		for(int a : order) {
			List<Integer> adjacent = frames.get(a);
			if(digested.contains(a))
				continue; // Already digested
			// A region absorbs all its neighbours only if none has been taken yet, so no region
			// joins two groups in one pass.
			if(adjacent.stream().anyMatch(i -> digested.contains(i))) {
				// A neighbour was merged into another region: keep this one for the next round
				digested.add(a);
				newList.add(oldList.get(a));
				continue;
			}
			// frameA is changed in place: its position becomes the group mean and its size is
			// kept. The sizes of absorbed regions are discarded.
			Region5D frameA = oldList.get(a);
			int count = 1;
			for(int b : adjacent) {
				Region5D frameB = oldList.get(b);
				int x = frameB.getPosition().getX() + frameA.getPosition().getX();
				int y = frameB.getPosition().getY() + frameA.getPosition().getY();
				int z = frameB.getPosition().getZ() + frameA.getPosition().getZ();
				int c = frameB.getPosition().getC() + frameA.getPosition().getC();
				int t = frameB.getPosition().getT() + frameA.getPosition().getT();
				frameA.getPosition().setX(x);
				frameA.getPosition().setY(y);
				frameA.getPosition().setZ(z);
				frameA.getPosition().setC(c);
				frameA.getPosition().setT(t);
				// The merged region is enabled if any member was.
				frameA.setEnabled(frameA.isEnabled() || frameB.isEnabled());
				digested.add(b);
				count++;
			}
			// Compute average
			frameA.getPosition().setX(frameA.getPosition().getX() / count);
			frameA.getPosition().setY(frameA.getPosition().getY() / count);
			frameA.getPosition().setZ(frameA.getPosition().getZ() / count);
			frameA.getPosition().setC(frameA.getPosition().getC() / count);
			frameA.getPosition().setT(frameA.getPosition().getT() / count);
			digested.add(a);
			newList.add(frameA);
		}
		return newList;
	}
}
