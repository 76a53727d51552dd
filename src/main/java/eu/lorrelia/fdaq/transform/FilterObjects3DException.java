package eu.lorrelia.fdaq.transform;

/**
 * Checked, so callers must catch or declare it; visible only within this package.
 */
class FilterObjects3DException extends Exception {
    /**
     * an exception within Filter_Objects_3D.
     * @param message exception message
     */
    public FilterObjects3DException(String message) {
        super(message);
    }
}
