package eu.lorrelia.fdaq.transform.shapefit.shapes;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class GeometryUtils {

    /**
     * Builds a 3D rotation matrix whose columns are the normalized given axes.
     * @param x RealVector The first axis, must be a 3D vector.
     * @param y RealVector The second axis, must be a 3D vector.
     * @param z RealVector The third axis, must be a 3D vector.
     * @return RealMatrix The 3D rotation matrix.
     */
    public static RealMatrix build3DRotationMatrixFromOrthogonalVectors(RealVector x, RealVector y, RealVector z) {
        // Every column is overwritten. Columns are only normalized, not orthogonalized, so the
        // result is a rotation only if the inputs are already mutually orthogonal and
        // right-handed.
        RealMatrix rotationMatrix = MatrixUtils.createRealIdentityMatrix(3);
        rotationMatrix.setColumnVector(0, x.unitVector());
        rotationMatrix.setColumnVector(1, y.unitVector());
        rotationMatrix.setColumnVector(2, z.unitVector());
        return rotationMatrix;
    }

    /**
     * Finds a 3D rotation matrix that aligns two vectors.
     * @param a RealVector The source vector, must be a 3D vector.
     * @param b RealVector The target vector, must be a 3D vector.
     * @return RealMatrix The 3D rotation matrix.
     */
    public static RealMatrix build3DRotationMatrixFromTwoVectors(RealVector a, RealVector b) {
        // Ensure both vectors are unit vectors for simplicity
        RealVector u = a.unitVector();
        // unitVector throws on a zero-norm vector, so neither input may be zero.
        RealVector v = b.unitVector();

        // Calculate the dot product
        double dot = u.getEntry(0) * v.getEntry(0) +
                u.getEntry(1) * v.getEntry(1) +
                u.getEntry(2) * v.getEntry(2);

        // Calculate the cross product
        RealVector cross = getCrossProduct(u, v);
        double cx = cross.getEntry(0);
        double cy = cross.getEntry(1);
        double cz = cross.getEntry(2);

        // Calculate the quaternion
        RealVector q;
        // Unnormalized quaternion (1 + cos θ, sin θ · axis); normalizing it yields the half-angle
        // quaternion. Example: u = v gives w = 2 and cross = 0, which normalizes to (1, 0, 0, 0),
        // the identity.
        double w = 1 + dot;

        // Check for the special case of anti-parallel vectors
        final double epsilon = 1e-12;
        // When u and v are opposite, both w and the cross product are about zero, so dividing by
        // the norm would give NaN. A 180° turn about any perpendicular axis (w = 0) is used
        // instead.
        if (w < epsilon) {
            // Vectors are anti-parallel (pointing in opposite directions)
            // Find an arbitrary orthogonal vector to rotate around
            RealVector orthogonal = findAnyOrthogonal(u).unitVector();
            q = new ArrayRealVector(new double[]{0.0, orthogonal.getEntry(0),
                    orthogonal.getEntry(1), orthogonal.getEntry(2)});
        } else {
            // Standard case
            q = new ArrayRealVector(new double[]{w, cx, cy, cz});
        }

        // Normalize the quaternion
        q = q.mapDivide(q.getNorm());

        // Convert the quaternion to a 3x3 rotation matrix
        double w_q = q.getEntry(0);
        double x_q = q.getEntry(1);
        double y_q = q.getEntry(2);
        double z_q = q.getEntry(3);
        double xx = x_q * x_q, yy = y_q * y_q, zz = z_q * z_q;
        double xy = x_q * y_q, xz = x_q * z_q, yz = y_q * z_q;
        double wx = w_q * x_q, wy = w_q * y_q, wz = w_q * z_q;

        double[][] rotMatrixArr = {
                {1 - 2 * (yy + zz), 2 * (xy - wz), 2 * (xz + wy)},
                {2 * (xy + wz), 1 - 2 * (xx + zz), 2 * (yz - wx)},
                {2 * (xz - wy), 2 * (yz + wx), 1 - 2 * (xx + yy)}
        };

        return MatrixUtils.createRealMatrix(rotMatrixArr);
    }

    /**
     * Helper method to find an arbitrary non-zero vector orthogonal to the input vector.
     * @param v The input vector.
     * @return A new RealVector orthogonal to v.
     */
    public static RealVector findAnyOrthogonal(RealVector v) {
        double x = v.getEntry(0);
        double y = v.getEntry(1);
        double z = v.getEntry(2);

        // Zeroing the smallest-magnitude component keeps the result away from zero length for any
        // nonzero input. A zero input still gives a zero vector.
        if (Math.abs(x) <= Math.abs(y) && Math.abs(x) <= Math.abs(z)) {
            // x is the smallest component
            return new ArrayRealVector(new double[]{0.0, -z, y});
        } else if (Math.abs(y) <= Math.abs(x) && Math.abs(y) <= Math.abs(z)) {
            // y is the smallest component
            return new ArrayRealVector(new double[]{z, 0.0, -x});
        } else {
            // z is the smallest component
            return new ArrayRealVector(new double[]{-y, x, 0.0});
        }
    }

    public static RealVector getCrossProduct(RealVector a, RealVector b) {
        if (a.getDimension()!=3 || b.getDimension()!=3) {
            // Any dimension other than 3 yields null rather than an exception.
            return null;
        }
        return MatrixUtils.createRealVector(new double[] {
                a.getEntry(1)*b.getEntry(2) - a.getEntry(2)*b.getEntry(1),
                a.getEntry(2)*b.getEntry(0) - a.getEntry(0)*b.getEntry(2),
                a.getEntry(0)*b.getEntry(1) - a.getEntry(1)*b.getEntry(0),
        });
    }
}
