package eu.lorrelia.fdaq.transform.shapefit.shapes;

import java.util.ArrayList;

/**
 * An extension of Java native ArrayList that would return the index of the
 * matching element.
 *
 * @param <T> the class of the list
 */
class XArrayList<T> extends ArrayList<T> {

    /**
     * If an element already exists in the list, then the element is not added
     * and the matching element index is returned. Returns -1 if adding to an
     * array failed otherwise.
     *
     * @param e element to be added to this list, if absent
     * @return the index of the added or matching element that makes part of
     * this list, or -1.
     */
    public int addIfAbsentAndGetIndex(T e) {
        // Matching uses equals(), so an existing null matches a new null. The lookup is a linear
        // scan and returns the first equal element's index.
        if (this.contains(e)) return this.indexOf(e);
        else if (this.add(e)) return this.size() - 1;
        else return -1;
    }
}
