/*
 * Small 3D vector helpers, with each point given as a double array of x, y and z. A Triangle keeps
 * the plane through its three points and tells which side of that plane a point lies on.
 */
package eu.lorrelia.fdaq.measure;

class BasicMath {
    public static class Triangle {
        public final double[] n;
        /**
         * Plane offset, chosen so that p1 satisfies the plane equation exactly.
         */
        public final double d;

        public Triangle(double[] p1, double[] p2, double[] p3) {
            this.n = BasicMath.getNormal(p1, p2, p3);
            // Plane through the triangle: n[0]*x + n[1]*y + n[2]*z + d = 0
            this.d = -(this.n[0] * p1[0] + this.n[1] * p1[1] + this.n[2] * p1[2]);
        }

        /**
         * True only for points strictly on the side the normal points to; points on the plane give
         * false.
         */
        public boolean isOutward(double[] p) {
            double v = p[0] * this.n[0] + p[1] * this.n[1] + p[2] * this.n[2] + this.d;
            return v > 0.0;
        }
    }

    /**
     * Cross product (p2-p1)×(p3-p1), not normalised. For (0,0,0), (1,0,0), (0,1,0) it gives
     * (0,0,1).
     */
    public static double[] getNormal(double[] p1, double[] p2, double[] p3) {
        double[] normal = new double[3];
        normal[0] = (p2[1] - p1[1]) * (p3[2] - p1[2]) - (p2[2] - p1[2]) * (p3[1] - p1[1]);
        normal[1] = (p2[2] - p1[2]) * (p3[0] - p1[0]) - (p2[0] - p1[0]) * (p3[2] - p1[2]);
        normal[2] = (p2[0] - p1[0]) * (p3[1] - p1[1]) - (p2[1] - p1[1]) * (p3[0] - p1[0]);
        return normal;
    }

    public static double[] normalizeVector(double[] v) {
        final double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero-length vector returns a zero vector rather than dividing by zero.
        if (len == 0.0)
            return new double[] {0, 0, 0};
        return new double[] {
                v[0] / len,
                v[1] / len,
                v[2] / len
        };
    }

}
