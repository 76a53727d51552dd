/*
 * Callback that reports quantification progress as a count done out of a total.
 */
package eu.lorrelia.fdaq.measure;

interface QuantificationListener {
    void quantificationInProgress(int progress, int ofTotal);
}
