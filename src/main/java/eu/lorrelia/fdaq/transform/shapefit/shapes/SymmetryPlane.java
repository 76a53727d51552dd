package eu.lorrelia.fdaq.transform.shapefit.shapes;

import io.github.elrevia.kdtree.domain.KDTree;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class SymmetryPlane implements Shape {

    public static final String NAME="Symmetry Plane";

    /**
     * The golden ratio, used to build the icosahedron vertices
     */
    private double PHI=(1+Math.sqrt(5.0))/2.0;
    /**
     * How many best result to keep for the next round.
     */
    private int TOP_RESULTS=5;
    /**
     * How many sub divisions to perform in the icosahedron
     */
    private int LEVEL_DEPTH=5;

    /**
     * Maximum number of points used for fitting; larger inputs are randomly subsampled.
     */
    private int MAX_VOXELS=5000;

    /**
     * Holder for the first generation vertices: an icosahedron centered at origin
     */
    private List<RealVector> vertices0 = List.of(
            new ArrayRealVector(new double[] {-1, PHI, 0}).unitVector(),
            new ArrayRealVector(new double[] {1, PHI, 0}).unitVector(),
            new ArrayRealVector(new double[] {-1, -PHI, 0}).unitVector(),
            new ArrayRealVector(new double[] {1, -PHI, 0}).unitVector(),

            new ArrayRealVector(new double[] {0, -1, PHI}).unitVector(),
            new ArrayRealVector(new double[] {0, 1, PHI}).unitVector(),
            new ArrayRealVector(new double[] {0, -1, -PHI}).unitVector(),
            new ArrayRealVector(new double[] {0, 1, -PHI}).unitVector(),

            new ArrayRealVector(new double[] {PHI, 0, -1}).unitVector(),
            new ArrayRealVector(new double[] {PHI, 0, 1}).unitVector(),
            new ArrayRealVector(new double[] {-PHI, 0, -1}).unitVector(),
            new ArrayRealVector(new double[] {-PHI, 0, 1}).unitVector()
    );

    /**
     * Holder for the first generation faces: an icosahedron
     */
    private List<Face> faces0 = List.of(
            new Face(0, 11, 5),
            new Face(0, 5, 1),
            new Face(0, 1, 7),
            new Face(0, 7, 10),
            new Face(0, 10, 11),
            new Face(1, 5, 9),
            new Face(5, 11, 4),
            new Face(11, 10, 2),
            new Face(10, 7, 6),
            new Face(7, 1, 8),
            new Face(3, 9, 4),
            new Face(3, 4, 2),
            new Face(3, 2, 6),
            new Face(3, 6, 8),
            new Face(3, 8, 9),
            new Face(4, 9, 5),
            new Face(2, 4, 11),
            new Face(6, 2, 10),
            new Face(8, 6, 7),
            new Face(9, 8, 1)
    );
    /**
     * Holder for the 3 shape axes. x is the symmetry axis.
     */
    private RealVector[] axes;
    /**
     * Holder for the shape landmark center
     */
    private RealVector centroid;
    /**
     * Holder for the shape to world coordinate tranfom
     */
    private RealMatrix rotation;
    /**
     * Holder for the reverse tranfom, from world coordinates to shape
     */
    private RealMatrix invertRotation;

    /**
     * Holder for the error during last fit
     */
    private double error;

    /**
     * Internal checked boolean, indicates if fitting method was called successfuly
     */
    private boolean hasFit=false;


    @Override
    public int getMinimumNumberOfPoints() {
        return 4;
    }

    @Override
    public int getNumberOfDimensions() {
        return 3;
    }

    /**
     * Searches for a reflection plane normal among the unit vertices of a recursively subdivided
     * icosahedron. Each level scores every current vertex, then refines only the faces around the
     * TOP_RESULTS best ones. The plane always passes through the centroid of the points used.
     */
    @Override
    public void fit(double[][] points, Consumer<Double> progressBar) {

        if (points.length>MAX_VOXELS) {

            // lets take a random sample of the given points lists because the
            // initial reflection can be costly

            Random rng = new Random();
            int[] randomIndex = IntStream.range(0, points.length).toArray();
            for (int i = 0; i < MAX_VOXELS; i++) {
                // This is a partial Fisher-Yates shuffle. Only the first MAX_VOXELS slots are
                // drawn, each uniformly from the rest not yet chosen, so the sample has no
                // repeats. The generator is unseeded, so repeated fits on large inputs can differ.
                int pos = i + rng.nextInt(randomIndex.length - i);
                int temp = randomIndex[i];
                randomIndex[i] = randomIndex[pos];
                randomIndex[pos] = temp;
            }

            // points is reassigned below, so the lambda needs this effectively final copy.
            double[][] allPoints = points;
            points = Arrays.stream(randomIndex, 0, MAX_VOXELS).mapToObj(i->allPoints[i]).toArray(double[][]::new);
        }



        // initialize points tree
        KDTree kdTree = KDTree.build(3, Arrays.asList(points));

        // initialize a centroid
        centroid = MatrixUtils.createRealVector(new double[getNumberOfDimensions()]);
        for (double[] point : points) {
            centroid.addToEntry(0,point[0]);
            centroid.addToEntry(1,point[1]);
            centroid.addToEntry(2,point[2]);
        }
        centroid.mapMultiplyToSelf(1.0/points.length);


        // loop candidates
        List<RealVector> vertices = vertices0;
        List<Face> faces = faces0;
        VertexSymmetry[] sortedSymmetries=null;

        for ( int level=0; level<LEVEL_DEPTH; level++) {
            // compute symmetry error for each vertex
            sortedSymmetries = new VertexSymmetry[vertices.size()];

            int nVertex=0;
            for (RealVector vertex : vertices) {
                // Progress runs from 0 towards 1 across all levels. For example, level 2 with
                // vertex 6 of 12 gives (2 + 0.5) / 5 = 0.5.
                progressBar.accept((level+nVertex*1.0/vertices.size())/LEVEL_DEPTH);
                // compute an orthogonal vector
                RealVector vertexOrtho = GeometryUtils.findAnyOrthogonal(vertex).unitVector();

                // getSymmetryError needs unit axes. The vertex is already unit, but the cross
                // product is unit only if vertexOrtho is orthogonal to it.
                RealVector[] localAxes = {vertex, vertexOrtho, null};
                localAxes[2] = GeometryUtils.getCrossProduct(localAxes[0], localAxes[1]);

                double error = getSymmetryError(kdTree, centroid, localAxes);
                // nVertex is the vertex's position in vertices, which is the numbering the faces
                // use, so it must stay in step with the loop.
                sortedSymmetries[nVertex] = new VertexSymmetry(nVertex, error, localAxes);

                nVertex += 1;
            }
            // sort results
            Arrays.sort(sortedSymmetries, (a, b)-> Double.compare(a.error, b.error));

            // lets stop if we reach the end.
            if (level==LEVEL_DEPTH-1) break;

            // lets create the next level vertices
            XArrayList<RealVector> levelVertices = new XArrayList<>();
            XArrayList<Face> levelFaces = new XArrayList<>();

            for (int n=0; n< Math.min(TOP_RESULTS, sortedSymmetries.length); n++) {
                VertexSymmetry vertexSymmetry = sortedSymmetries[n]; // its vertex is the local x axis

                // subdivide each face touching this vertex
                for (Face face : faces) {
                    // Only faces touching a top vertex are refined, so the search narrows around
                    // the best directions instead of covering the whole sphere.
                    if (face.i == vertexSymmetry.index ||
                            face.j == vertexSymmetry.index ||
                            face.k == vertexSymmetry.index) {

                        RealVector v1 = vertices.get(face.i);
                        RealVector v2 = vertices.get(face.j);
                        RealVector v3 = vertices.get(face.k);


                        // Edge midpoints are pushed back onto the unit sphere, so the new
                        // candidates stay unit normals.
                        RealVector m12 = v1.add(v2).mapMultiplyToSelf(0.5).unitVector();
                        RealVector m13 = v1.add(v3).mapMultiplyToSelf(0.5).unitVector();
                        RealVector m23 = v2.add(v3).mapMultiplyToSelf(0.5).unitVector();

                        int i1 = levelVertices.addIfAbsentAndGetIndex(v1);
                        int i2 = levelVertices.addIfAbsentAndGetIndex(v2);
                        int i3 = levelVertices.addIfAbsentAndGetIndex(v3);
                        int i12 = levelVertices.addIfAbsentAndGetIndex(m12);
                        int i13 = levelVertices.addIfAbsentAndGetIndex(m13);
                        int i23 = levelVertices.addIfAbsentAndGetIndex(m23);

                        // Each face is split into four: three corner triangles plus the middle
                        // one. The corners are given as indices into levelVertices.
                        levelFaces.addIfAbsentAndGetIndex(new Face(i1, i12, i13));
                        levelFaces.addIfAbsentAndGetIndex(new Face(i12, i2, i23));
                        levelFaces.addIfAbsentAndGetIndex(new Face(i13, i23, i3));
                        levelFaces.addIfAbsentAndGetIndex(new Face(i12, i13, i23));
                    }
                }
            }
            faces=levelFaces;
            vertices=levelVertices;
        }

        // set the found best axes
        if (sortedSymmetries==null || sortedSymmetries.length==0) {
            return;
        }
        // axes[0] is the plane normal, so the shape frame's x axis is perpendicular to the
        // symmetry plane.
        axes=sortedSymmetries[0].axes;
        error=sortedSymmetries[0].error;
        rotation = GeometryUtils.build3DRotationMatrixFromOrthogonalVectors(axes[0], axes[1], axes[2]);
        invertRotation = rotation.transpose(); // rotation matrix are orthogonal, inverse = transpose

        hasFit = true;
    }


    /**
     * Record of vertex index with its symmetry error and local axes.
     */
    private record VertexSymmetry(int index, double error, RealVector[] axes) {}
    /**
     * Triangle face recorded as a tuple of vertex id.
     */
    private record Face(int i, int j, int k) {}


    @Override
    public double[] toShapeFrame(double[] point) {
        if (!hasFit) return Arrays.copyOf(point, point.length);
        RealVector pointAsRealVector = MatrixUtils.createRealVector(point);
        return invertRotation.operate(pointAsRealVector.subtract(centroid)).toArray();
    }

    @Override
    public double[] toWorldFrame(double[] point) {
        if (!hasFit) return Arrays.copyOf(point, point.length);
        RealVector pointAsRealVector = MatrixUtils.createRealVector(point);
        return rotation.operate(pointAsRealVector).add(centroid).toArray();
    }

    @Override
    public HashMap<String, Double> summary() {
        HashMap<String, Double> summary = new LinkedHashMap<>();
        if (!hasFit) return summary;
        summary.put("Center X",centroid.getEntry(2));
        summary.put("Center Y",centroid.getEntry(1));
        summary.put("Center Z",centroid.getEntry(0));
        summary.put("Major X",axes[0].getEntry(2));
        summary.put("Major Y",axes[0].getEntry(1));
        summary.put("Major Z",axes[0].getEntry(0));
        summary.put("Medium X",axes[1].getEntry(2));
        summary.put("Medium Y",axes[1].getEntry(1));
        summary.put("Medium Z",axes[1].getEntry(0));
        summary.put("Minor X",axes[2].getEntry(2));
        summary.put("Minor Y",axes[2].getEntry(1));
        summary.put("Minor Z",axes[2].getEntry(0));
        summary.put("Error", error);
        return summary;
    }

    /**
     * This function computes the reflection symmetry fitting error for a given set of points
     * and a local frame.
     *
     * @param kdTree KDTree The 3D points tree where to look for.
     * @param centroid RealVector The origin of the local frame.
     * @param localAxes RealVector[] An array of 3 axes describing the local frame. This are expected to be normalized.
     * @return double the symmetry error
     */
    private double getSymmetryError(KDTree kdTree, RealVector centroid, RealVector[] localAxes) {
        // The first axis counts fully and each later one at half the previous weight (1, 0.5,
        // 0.25), so the candidate normal dominates the score. The result is the mean weighted
        // squared distance from each reflected point to its nearest point, and exact symmetry
        // gives 0.
        double error = 0;
        double weight = 1;
        for (RealVector axis : localAxes) {
            for (double[] point : kdTree.points()) {
                // first reflect point relative to axis
                double[] reflected=reflect(point, centroid, axis);
                // find closest
                double[] neighbor = kdTree.nearest(reflected);
                // increment error

                double dx = neighbor[0]-reflected[0];
                double dy = neighbor[1]-reflected[1];
                double dz = neighbor[2]-reflected[2];

                error += weight * (dx * dx + dy * dy + dz * dz);
            }
            // reduce the weight for other axes
            weight /= 2;
        }
        return error/kdTree.points().size();
    }


    /**
     * Reflects a 3D point across the plane through origin with the given normal axis.
     * @param point the point to reflect
     * @param origin a point of the plane
     * @param axis the unit normal of the plane
     * @return the reflected point
     */
    private static double[] reflect(double[] point, RealVector origin, RealVector axis) {
        // project point on normal
        double dot=(point[0]-origin.getEntry(0))*axis.getEntry(0)
                + (point[1]-origin.getEntry(1))*axis.getEntry(1)
                + (point[2]-origin.getEntry(2))*axis.getEntry(2);
        //  compute reflection
        return new double[] {
                point[0]-2*dot*axis.getEntry(0),
                point[1]-2*dot*axis.getEntry(1),
                point[2]-2*dot*axis.getEntry(2)};
    }
}
