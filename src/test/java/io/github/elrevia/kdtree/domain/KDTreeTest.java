/*
 * Tests KDTree against a brute-force search on a seeded random grid. It covers building and
 * inserting, points, contains, nearest, kNearest, box and radius searches, and their traced
 * variants, which return the found points with a list of visit and prune steps. A regular grid
 * checks the shape of traces. The last test checks empty-tree results and the
 * IllegalArgumentException on bad arguments.
 */
package io.github.elrevia.kdtree.domain;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KDTreeTest {

    /**
     * The squared distance, without a square root, is enough for comparing and for the radius test
     * against 1.5² = 2.25.
     */
    private static double distance2(double[] a, double[] b) {
        double d = 0;
        for (int i = 0 ; i < a.length ; i++) d += (a[i] - b[i]) * (a[i] - b[i]);
        return d;
    }

    /**
     * double[] compares by identity, so points are compared by their string form, sorted to ignore
     * order.
     */
    private static List<String> sorted(List<double[]> points) {
        return points.stream().map(Arrays::toString).sorted().toList();
    }

    @Test
    void queriesMatchABruteForceSearch() {
        // integer coordinates on a small grid: many ties on every axis
        Random random = new Random(7);
        List<double[]> points = new ArrayList<>();
        // Coordinates 0..5 give many duplicate points and ties. The first 100 points are built and
        // the last 50 inserted, so both paths are tested.
        for (int i = 0 ; i < 150 ; i++) points.add(new double[] { random.nextInt(6), random.nextInt(6), random.nextInt(6) });
        KDTree tree = KDTree.build(3, points.subList(0, 100));
        for (double[] point : points.subList(100, 150)) tree.insert(point);

        assertEquals(sorted(points), sorted(tree.points()));
        for (double[] point : points) assertTrue(tree.contains(point));
        assertFalse(tree.contains(new double[] { 0.5, 0, 0 }));

        for (int q = 0 ; q < 30 ; q++) {
            double[] target = { random.nextDouble() * 6, random.nextDouble() * 6, random.nextDouble() * 6 };
            List<double[]> byDistance = new ArrayList<>(points);
            byDistance.sort(Comparator.comparingDouble(p -> distance2(p, target)));

            // Distances are compared rather than points, because ties can make several points
            // equally near.
            assertEquals(distance2(byDistance.get(0), target), distance2(tree.nearest(target), target));
            assertEquals(distance2(byDistance.get(0), target), distance2(tree.nearestTraced(target).point(), target));
            List<double[]> nearest = tree.kNearest(target, 5);
            // Compared index by index, so kNearest must return its points in ascending distance
            // order.
            for (int k = 0 ; k < 5 ; k++) assertEquals(distance2(byDistance.get(k), target), distance2(nearest.get(k), target));
            assertEquals(sorted(nearest), sorted(tree.kNearestTraced(target, 5).points()));

            // The box is x in [floor - 1, floor] and y in [floor, floor + 1] around the target,
            // with z 0..5 covering all values. For the target (3.7, 1.2, z), x runs 2..3 and y
            // 1..2, both bounds inclusive.
            double[] min = { Math.floor(target[0]) - 1, Math.floor(target[1]), 0 }, max = { Math.floor(target[0]), Math.floor(target[1]) + 1, 5 };
            List<double[]> inBox = points.stream().filter(p -> p[0] >= min[0] && p[0] <= max[0] && p[1] >= min[1] && p[1] <= max[1]).toList();
            assertEquals(sorted(inBox), sorted(tree.rangeSearch(min, max)));
            assertEquals(sorted(inBox), sorted(tree.rangeSearchTraced(min, max).points()));

            double[] center = byDistance.get(0);
            List<double[]> inSphere = points.stream().filter(p -> distance2(p, center) <= 2.25).toList();
            assertEquals(sorted(inSphere), sorted(tree.radiusSearch(center, 1.5)));
            assertEquals(sorted(inSphere), sorted(tree.radiusSearchTraced(center, 1.5).points()));
            // A radius of 0 returns exactly the copies of the centre point.
            assertEquals(sorted(points.stream().filter(p -> Arrays.equals(p, center)).toList()), sorted(tree.radiusSearch(center, 0)));
        }
    }

    @Test
    void tracesVisitAndPrune() {
        List<double[]> points = new ArrayList<>();
        // An 8 × 8 grid: x = i % 8, y = i / 8.
        for (int i = 0 ; i < 64 ; i++) points.add(new double[] { i % 8, i / 8 });
        KDTree tree = KDTree.build(2, points);
        KDTree.NearestTrace trace = tree.nearestTraced(new double[] { 0.1, 0.1 });
        assertArrayEquals(new double[] { 0, 0 }, trace.point());
        assertEquals(KDTree.StepKind.VISIT, trace.trace().get(0).kind());
        assertArrayEquals(tree.getRoot().getPoint(), trace.trace().get(0).point());
        assertTrue(trace.trace().stream().anyMatch(step -> step.kind() != KDTree.StepKind.VISIT));
        // Fewer steps than points means some subtrees were skipped.
        assertTrue(trace.trace().size() < 64);
        // A box with min equal to max finds the one point on it.
        assertEquals(1, tree.rangeSearchTraced(new double[] { 3, 3 }, new double[] { 3, 3 }).points().size());
        assertTrue(tree.radiusSearchTraced(new double[] { 7, 7 }, 1).trace().stream().anyMatch(step -> step.kind() == KDTree.StepKind.PRUNE_LEFT));
        assertEquals(tree.getRoot().getPoint()[0], tree.view().point()[0]);
    }

    @Test
    void emptyTreesAndArgumentChecks() {
        // An empty tree of dimension 2 gives null for nearest and empty lists for the other
        // queries. k = 0 gives an empty list even on a matching point.
        KDTree empty = new KDTree(2);
        assertNull(empty.nearest(new double[] { 1, 1 }));
        assertTrue(empty.kNearest(new double[] { 1, 1 }, 3).isEmpty());
        assertTrue(empty.rangeSearch(new double[] { 0, 0 }, new double[] { 1, 1 }).isEmpty());
        assertTrue(KDTree.build(2, List.of(new double[] { 1, 1 })).kNearest(new double[] { 1, 1 }, 0).isEmpty());

        assertThrows(IllegalArgumentException.class, () -> new KDTree(0));
        assertThrows(IllegalArgumentException.class, () -> KDTree.build(2, null));
        assertThrows(IllegalArgumentException.class, () -> empty.insert(null));
        assertThrows(IllegalArgumentException.class, () -> empty.contains(new double[] { 1, 2, 3 }));
        // min is greater than max on the first axis.
        assertThrows(IllegalArgumentException.class, () -> empty.rangeSearch(new double[] { 1, 0 }, new double[] { 0, 1 }));
        assertThrows(IllegalArgumentException.class, () -> empty.radiusSearch(new double[] { 0, 0 }, -1));
        assertThrows(IllegalArgumentException.class, () -> empty.kNearestTraced(new double[] { 0, 0 }, -1));
    }
}
