package eu.lorrelia.fdaq.transform.shapefit.shapes;

import java.util.HashMap;
import java.util.function.Consumer;

/**
 * An interface for multi-dimensional shape fitting.
 */
public interface Shape {

    /**
     * @return the minimum number of points needed for fitting the shape.
     */
    int getMinimumNumberOfPoints();

    /**
     * @return the effective number of shape dimensions
     */
    int getNumberOfDimensions();

    /**
     * Finds a best fit shape to a set of points. Each point must have the same number of dimensions.
     * @param points double[][] An array of points, each point is an array of its coordinates.
     * @param progressBar Consumer that takes a progress value as a double, between 0 and 1.
     */
    void fit(double[][] points, Consumer<Double> progressBar);

    /**
     * Move and rotate a point so that it lies in the shape local frame.
     * @param point A point.
     * @return The point in shape frame
     */
    double[] toShapeFrame(double[] point);

    /**
     * Move and rotate a point so that it lies in the world coordinate frame.
     * @param point A point.
     * @return The point in world frame
     */
    double[] toWorldFrame(double[] point);

    /**
     * @return a summary of the fitted parameters
     */
    HashMap<String, Double> summary();
}
