package io.github.elrevia.kdtree.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Point k-d tree over fixed-length double arrays. Each level splits on one coordinate, cycling 0,
 * 1, ..., dimensions-1 from the root. A node's left subtree holds points whose coordinate on that
 * axis is less than or equal to the node's, and its right subtree holds points that are strictly
 * greater; build, insert and every search rely on this split. Points passed in are cloned before
 * they are stored, query results return clones, and the mutating and query methods are
 * synchronized on the tree.
 */
public class KDTree {

  /**
   * Number of coordinates every point must have; fixed at construction and used as the length of
   * the axis cycle.
   */
  private final int dimensions;
  /**
   * Null while the tree is empty; set by build or by the first insert.
   */
  private Node root;

  public KDTree(int dimensions) {
    // Rejected here because every axis is computed as depth modulo dimensions.
    if (dimensions <= 0) {
      throw new IllegalArgumentException("dimensions must be positive, got " + dimensions);
    }
    this.dimensions = dimensions;
  }

  /**
   * Builds the tree in one pass by recursive median splits rather than by repeated inserts. The
   * constructor checks the dimension count first. Every point is then validated and cloned before
   * any node is built, so a bad point anywhere throws before a tree is returned. An empty list
   * yields a tree with a null root.
   */
  public static KDTree build(int dimensions, List<double[]> inputPoints) {
    KDTree tree = new KDTree(dimensions);
    if (inputPoints == null) {
      throw new IllegalArgumentException("points must not be null");
    }
    // Clones go into a separate list because buildNode sorts and slices it, which leaves the
    // caller's list and arrays untouched.
    List<double[]> points = new ArrayList<>(inputPoints.size());
    for (double[] point : inputPoints) {
      tree.requirePoint(point);
      points.add(point.clone());
    }
    tree.root = buildNode(points, 0, dimensions);
    return tree;
  }

  /**
   * Shared precondition for every public point argument: the point must be non-null and exactly
   * dimensions long.
   */
  private void requirePoint(double[] point) {
    if (point == null) {
      throw new IllegalArgumentException("point must not be null");
    }
    if (point.length != dimensions) {
      throw new IllegalArgumentException("point has " + point.length + " dimensions, expected " + dimensions);
    }
  }

  /**
   * Checks a query box: both corners must be valid points and min must not exceed max on any axis.
   * Equal bounds are allowed and give a zero-width slab on that axis.
   */
  private void requireBox(double[] min, double[] max) {
    requirePoint(min);
    requirePoint(max);
    for (int i = 0; i < dimensions; i++) {
      if (min[i] > max[i]) {
        throw new IllegalArgumentException("min[" + i + "]=" + min[i] + " > max[" + i + "]=" + max[i]);
      }
    }
  }

  /**
   * Sorts the list on the current axis, takes the median as this node's point, and recurses on the
   * two halves with the next axis. The list is sorted in place, so each call must receive its own
   * copy.
   */
  private static Node buildNode(List<double[]> points, int depth, int dimensions) {
    if (points.isEmpty()) {
      return null;
    }
    if (points.size() == 1) {
      return new Node(points.get(0), null, null);
    }
    // The caller has already reduced depth modulo dimensions, so it is used directly as the axis.
    int axis = depth;
    points.sort(Comparator.comparingDouble(p -> p[axis]));
    // Example: for x values [1,2,2,2,3], size/2 picks index 2. The loop below moves it to index 3,
    // the last 2, so the left half is [1,2,2] and the right half is [3], which matches the <= rule
    // in shouldGoLeft.
    int median = points.size() / 2;
    // Ties go left, as in insert: the right subtree holds only greater values.
    while (median + 1 < points.size() && points.get(median + 1)[axis] == points.get(median)[axis]) {
      median++;
    }
    double[] medianPoint = points.get(median);
    int nextAxis = (depth + 1) % dimensions;
    // Sublist views are copied because the recursive call sorts its list, and the two halves must
    // not share storage with the parent list.
    Node leftChild = buildNode(new ArrayList<>(points.subList(0, median)), nextAxis, dimensions);
    Node rightChild = buildNode(new ArrayList<>(points.subList(median + 1, points.size())), nextAxis, dimensions);
    return new Node(medianPoint, leftChild, rightChild);
  }

  /**
   * Synchronized to ensure thread safety.
   */
  public synchronized void insert(double[] point) {
    requirePoint(point);
    // Cloned so that later changes to the caller's array cannot move a stored point out of its
    // correct subtree.
    Node newNode = new Node(point.clone(), null, null);
    if (root == null) {
      root = newNode;
      return;
    }
    // Traverse the tree to find the parent of the insertion point
    Node current = root;
    Node parent = root;
    // After the loop, goLeft records which branch of parent ended at null, and that is where the
    // new node goes.
    boolean goLeft = false;
    int depth = 0;
    while (current != null) {
      parent = current;
      // depth++ reads the current axis, and the next line wraps it so depth stays in
      // 0..dimensions-1. Example in 2D: with root (5,5), inserting (5,7) compares x on axis 0; 5
      // <= 5 sends it left, so ties join the left subtree.
      goLeft = shouldGoLeft(point, current, depth++);
      current = goLeft ? current.getLeft() : current.getRight();
      depth %= dimensions;
    }
    if (goLeft) {
      parent.setLeft(newNode);
    } else {
      parent.setRight(newNode);
    }
  }

  /**
   * Single branching rule used by insert, contains and both nearest searches: an equal coordinate
   * goes left.
   */
  private boolean shouldGoLeft(double[] point, Node node, int axis) {
    return point[axis] <= node.getPoint()[axis];
  }

  /**
   * Synchronized to ensure thread safety.
   */
  public synchronized boolean contains(double[] point) {
    requirePoint(point);
    Node current = root;
    int depth = 0;
    while (current != null) {
      if (Arrays.equals(current.getPoint(), point)) {
        return true;
      }
      current = shouldGoLeft(point, current, depth++) ? current.getLeft() : current.getRight();
      depth %= dimensions;
    }
    return false;
  }

  /**
   * Synchronized to ensure thread safety.
   */
  public synchronized double[] nearest(double[] target) {
    requirePoint(target);
    if (root == null) {
      return null;
    }
    // The root seeds the best candidate so far, so the recursion always has a candidate to compare
    // against.
    Node best = nearestNode(root, root, target, 0);
    return best.getPoint().clone();
  }

  /**
   * Instrumented companion to {@link #nearest(double[])}. Emits a full trace
   * including pruning decisions.
   */
  public synchronized NearestTrace nearestTraced(double[] target) {
    requirePoint(target);
    List<TraceStep> trace = new ArrayList<>();
    if (root == null) {
      return new NearestTrace(null, trace);
    }
    Node best = nearestNodeTraced(root, root, target, 0, trace);
    return new NearestTrace(best.getPoint().clone(), trace);
  }

  /**
   * Mirrors nearestNode step for step, adding trace entries. Its branching and pruning must stay
   * identical for the trace to describe what nearest actually does.
   */
  private Node nearestNodeTraced(Node current, Node best, double[] target, int depth, List<TraceStep> trace) {
    if (current == null) {
      return best;
    }
    int axis = depth % dimensions;
    trace.add(new TraceStep(StepKind.VISIT, current.getPoint().clone(), axis));

    if (calculateSquaredDistance(current.getPoint(), target) < calculateSquaredDistance(best.getPoint(), target)) {
      best = current;
    }

    boolean goLeft = shouldGoLeft(target, current, axis);
    Node firstChild = goLeft ? current.getLeft() : current.getRight();
    Node secondChild = goLeft ? current.getRight() : current.getLeft();

    // axis + 1 is passed as the depth, and the callee reduces it modulo dimensions.
    best = nearestNodeTraced(firstChild, best, target, axis + 1, trace);

    if (secondChild != null) {
      // Squared so it can be compared directly with squared point distances without taking a
      // square root.
      double splitDistance = (target[axis] - current.getPoint()[axis]) * (target[axis] - current.getPoint()[axis]);
      if (splitDistance < calculateSquaredDistance(target, best.getPoint())) {
        best = nearestNodeTraced(secondChild, best, target, axis + 1, trace);
      } else {
        // The pruned side is always the second child: the right child if the target went left,
        // otherwise the left.
        StepKind kind = goLeft ? StepKind.PRUNE_RIGHT : StepKind.PRUNE_LEFT;
        trace.add(new TraceStep(kind, current.getPoint().clone(), axis));
      }
    }
    return best;
  }

  /**
   * Depth-first branch-and-bound search. It descends first into the child on the target's side of
   * the split, then enters the other child only if the splitting plane is closer than the current
   * best. Example: a target (9,2) at node (7,2) on axis 0 goes right first. If the best squared
   * distance found there is 3, the plane distance (9-7)^2=4 is not smaller, so the left subtree is
   * skipped.
   */
  private Node nearestNode(Node current, Node best, double[] target, int depth) {
    if (current == null) {
      return best;
    }
    int axis = depth % dimensions;
    if (calculateSquaredDistance(current.getPoint(), target) < calculateSquaredDistance(best.getPoint(), target)) {
      best = current;
    }
    boolean goLeft = shouldGoLeft(target, current, axis);
    Node firstChild = goLeft ? current.getLeft() : current.getRight();
    Node secondChild = goLeft ? current.getRight() : current.getLeft();
    best = nearestNode(firstChild, best, target, axis + 1);
    if (secondChild != null) {
      double splitDistance = (target[axis] - current.getPoint()[axis]) * (target[axis] - current.getPoint()[axis]);
      if (splitDistance < calculateSquaredDistance(target, best.getPoint())) {
        best = nearestNode(secondChild, best, target, axis + 1);
      }
    }
    return best;
  }

  /**
   * Synchronized to ensure thread safety.
   */
  public synchronized List<double[]> kNearest(double[] target, int heapSize) {
    requirePoint(target);
    if (heapSize < 0) {
      throw new IllegalArgumentException("heapSize must be non-negative, got " + heapSize);
    }
    if (heapSize == 0 || root == null) {
      return new ArrayList<>();
    }
    // The comparator is reversed so that peek gives the farthest kept candidate, the one evicted
    // when a closer point turns up. PriorityQueue iteration follows no order, so the stream below
    // sorts by distance before returning copies.
    PriorityQueue<Candidate> maxHeap = new PriorityQueue<>(heapSize, Comparator.comparingDouble(Candidate::distanceSquared).reversed());
    kNearestNode(root, target, heapSize, maxHeap, 0);
    return maxHeap.stream()
        .sorted(Comparator.comparingDouble(Candidate::distanceSquared))
        .map(candidate -> candidate.point().clone())
        .toList();
  }

  /**
   * Instrumented companion to {@link #kNearest(double[], int)}.
   */
  public synchronized QueryTrace kNearestTraced(double[] target, int heapSize) {
    requirePoint(target);
    if (heapSize < 0) {
      throw new IllegalArgumentException("heapSize must be non-negative, got " + heapSize);
    }
    List<TraceStep> trace = new ArrayList<>();
    if (heapSize == 0 || root == null) {
      return new QueryTrace(new ArrayList<>(), trace);
    }
    PriorityQueue<Candidate> maxHeap = new PriorityQueue<>(heapSize, Comparator.comparingDouble(Candidate::distanceSquared).reversed());
    kNearestNodeTraced(root, target, heapSize, maxHeap, 0, trace);
    List<double[]> results = maxHeap.stream()
        .sorted(Comparator.comparingDouble(Candidate::distanceSquared))
        .map(candidate -> candidate.point().clone())
        .toList();
    return new QueryTrace(results, trace);
  }

  /**
   * Traced twin of kNearestNode. It records a VISIT step for each node and a prune step for each
   * existing subtree it skips.
   */
  private void kNearestNodeTraced(Node current, double[] target, int heapSize,
      PriorityQueue<Candidate> maxHeap, int depth, List<TraceStep> trace) {
    if (current == null) {
      return;
    }
    int axis = depth % dimensions;
    trace.add(new TraceStep(StepKind.VISIT, current.getPoint().clone(), axis));

    double distanceSquared = calculateSquaredDistance(current.getPoint(), target);
    if (maxHeap.size() < heapSize) {
      maxHeap.offer(new Candidate(current.getPoint(), distanceSquared));
    } else if (distanceSquared < maxHeap.peek().distanceSquared()) {
      maxHeap.poll();
      maxHeap.offer(new Candidate(current.getPoint(), distanceSquared));
    }

    boolean goLeft = shouldGoLeft(target, current, axis);
    Node firstChild = goLeft ? current.getLeft() : current.getRight();
    Node secondChild = goLeft ? current.getRight() : current.getLeft();

    kNearestNodeTraced(firstChild, target, heapSize, maxHeap, axis + 1, trace);
    if (secondChild != null) {
      double splitDistance = (target[axis] - current.getPoint()[axis]) * (target[axis] - current.getPoint()[axis]);
      // While the heap is not full, the far side must be searched whatever its distance, since any
      // point there would still be kept.
      if (maxHeap.size() < heapSize || splitDistance < maxHeap.peek().distanceSquared()) {
        kNearestNodeTraced(secondChild, target, heapSize, maxHeap, axis + 1, trace);
      } else {
        StepKind kind = goLeft ? StepKind.PRUNE_RIGHT : StepKind.PRUNE_LEFT;
        trace.add(new TraceStep(kind, current.getPoint().clone(), axis));
      }
    }
  }

  /**
   * Fills the heap with the first heapSize nodes seen. After that, a node replaces the farthest
   * candidate only when it is strictly closer. Example with heapSize 2 and kept squared distances
   * 1 and 9: a node at 4 evicts the 9, and a node at 9 is ignored.
   */
  private void kNearestNode(Node current, double[] target, int heapSize,
      PriorityQueue<Candidate> maxHeap, int depth) {
    if (current == null) {
      return;
    }
    int axis = depth % dimensions;
    double distanceSquared = calculateSquaredDistance(current.getPoint(), target);
    if (maxHeap.size() < heapSize) {
      maxHeap.offer(new Candidate(current.getPoint(), distanceSquared));
    } else if (distanceSquared < maxHeap.peek().distanceSquared()) {
      maxHeap.poll();
      maxHeap.offer(new Candidate(current.getPoint(), distanceSquared));
    }
    boolean goLeft = shouldGoLeft(target, current, axis);
    Node firstChild = goLeft ? current.getLeft() : current.getRight();
    Node secondChild = goLeft ? current.getRight() : current.getLeft();
    kNearestNode(firstChild, target, heapSize, maxHeap, axis + 1);
    if (secondChild != null) {
      double splitDistance = (target[axis] - current.getPoint()[axis]) * (target[axis] - current.getPoint()[axis]);
      if (maxHeap.size() < heapSize || splitDistance < maxHeap.peek().distanceSquared()) {
        kNearestNode(secondChild, target, heapSize, maxHeap, axis + 1);
      }
    }
  }

  /**
   * Iterates over point1's length. Both arguments here are validated points of length dimensions,
   * so the lengths match.
   */
  private double calculateSquaredDistance(double[] point1, double[] point2) {
    double dist = 0;
    for (int i = 0; i < point1.length; i++) {
      dist += (point1[i] - point2[i]) * (point1[i] - point2[i]);
    }
    return dist;
  }

  /**
   * Synchronized to ensure thread safety.
   */
  public synchronized List<double[]> rangeSearch(double[] min, double[] max) {
    requireBox(min, max);
    List<double[]> result = new ArrayList<>();
    if (root == null) {
      return result;
    }
    rangeSearchNode(root, result, 0, min, max);
    return result;
  }

  /**
   * Instrumented companion to {@link #rangeSearch(double[], double[])}.
   */
  public synchronized QueryTrace rangeSearchTraced(double[] min, double[] max) {
    requireBox(min, max);
    List<double[]> result = new ArrayList<>();
    List<TraceStep> trace = new ArrayList<>();
    if (root == null) {
      return new QueryTrace(result, trace);
    }
    rangeSearchNodeTraced(root, result, 0, min, max, trace);
    return new QueryTrace(result, trace);
  }

  /**
   * Traced twin of rangeSearchNode. A prune step is recorded only when the skipped child actually
   * exists.
   */
  private void rangeSearchNodeTraced(Node current, List<double[]> result, int depth, double[] min, double[] max, List<TraceStep> trace) {
    if (current == null) {
      return;
    }
    int axis = depth % dimensions;
    trace.add(new TraceStep(StepKind.VISIT, current.getPoint().clone(), axis));
    if (inRange(current.getPoint(), min, max)) {
      result.add(current.getPoint().clone());
    }
    if (min[axis] <= current.getPoint()[axis]) {
      rangeSearchNodeTraced(current.getLeft(), result, axis + 1, min, max, trace);
    } else if (current.getLeft() != null) {
      trace.add(new TraceStep(StepKind.PRUNE_LEFT, current.getPoint().clone(), axis));
    }
    if (max[axis] > current.getPoint()[axis]) {
      rangeSearchNodeTraced(current.getRight(), result, axis + 1, min, max, trace);
    } else if (current.getRight() != null) {
      trace.add(new TraceStep(StepKind.PRUNE_RIGHT, current.getPoint().clone(), axis));
    }
  }

  private void rangeSearchNode(Node current, List<double[]> result, int depth, double[] min, double[] max) {
    if (current == null) {
      return;
    }
    int axis = depth % dimensions;
    if (inRange(current.getPoint(), min, max)) {
      result.add(current.getPoint().clone());
    }
    // The left subtree holds values <= this coordinate on the axis, so it can contain matches only
    // if min does not exceed the coordinate.
    if (min[axis] <= current.getPoint()[axis]) {
      rangeSearchNode(current.getLeft(), result, axis + 1, min, max);
    }
    // The right subtree holds strictly greater values, so it is visited only if max exceeds the
    // coordinate. Example: a box with x in [1,4] at a node with x=5 searches left and skips right.
    if (max[axis] > current.getPoint()[axis]) {
      rangeSearchNode(current.getRight(), result, axis + 1, min, max);
    }
  }

  /**
   * Euclidean (L2) radius query: returns every point within {@code radius} of
   * {@code center}. A {@code radius} of zero returns only points exactly equal
   * to the centre.
   */
  public synchronized List<double[]> radiusSearch(double[] center, double radius) {
    requirePoint(center);
    if (radius < 0) {
      throw new IllegalArgumentException("radius must be non-negative, got " + radius);
    }
    List<double[]> result = new ArrayList<>();
    if (root == null) {
      return result;
    }
    radiusSearchNode(root, result, center, radius, 0);
    return result;
  }

  /**
   * Instrumented companion to {@link #radiusSearch(double[], double)}.
   */
  public synchronized QueryTrace radiusSearchTraced(double[] center, double radius) {
    requirePoint(center);
    if (radius < 0) {
      throw new IllegalArgumentException("radius must be non-negative, got " + radius);
    }
    List<double[]> result = new ArrayList<>();
    List<TraceStep> trace = new ArrayList<>();
    if (root == null) {
      return new QueryTrace(result, trace);
    }
    radiusSearchNodeTraced(root, result, center, radius, 0, trace);
    return new QueryTrace(result, trace);
  }

  /**
   * Traced twin of radiusSearchNode, with a prune step recorded only for an existing child.
   */
  private void radiusSearchNodeTraced(Node current, List<double[]> result, double[] center,
      double radius, int depth, List<TraceStep> trace) {
    if (current == null) {
      return;
    }
    int axis = depth % dimensions;
    trace.add(new TraceStep(StepKind.VISIT, current.getPoint().clone(), axis));
    if (calculateSquaredDistance(current.getPoint(), center) <= radius * radius) {
      result.add(current.getPoint().clone());
    }
    double coordinate = current.getPoint()[axis];
    if (center[axis] - radius <= coordinate) {
      radiusSearchNodeTraced(current.getLeft(), result, center, radius, axis + 1, trace);
    } else if (current.getLeft() != null) {
      trace.add(new TraceStep(StepKind.PRUNE_LEFT, current.getPoint().clone(), axis));
    }
    if (center[axis] + radius > coordinate) {
      radiusSearchNodeTraced(current.getRight(), result, center, radius, axis + 1, trace);
    } else if (current.getRight() != null) {
      trace.add(new TraceStep(StepKind.PRUNE_RIGHT, current.getPoint().clone(), axis));
    }
  }

  private void radiusSearchNode(Node current, List<double[]> result, double[] center, double radius, int depth) {
    if (current == null) {
      return;
    }
    int axis = depth % dimensions;
    // Compares squared values to avoid a square root. The test is inclusive, so a point exactly at
    // radius is returned.
    if (calculateSquaredDistance(current.getPoint(), center) <= radius * radius) {
      result.add(current.getPoint().clone());
    }
    double coordinate = current.getPoint()[axis];
    // The ball spans [center-radius, center+radius] on this axis. Example: center (0,0), radius 2,
    // node (3,1) on axis 0. Since -2 <= 3 the left side is searched; since 2 > 3 fails the right
    // side is skipped.
    if (center[axis] - radius <= coordinate) {
      radiusSearchNode(current.getLeft(), result, center, radius, axis + 1);
    }
    if (center[axis] + radius > coordinate) {
      radiusSearchNode(current.getRight(), result, center, radius, axis + 1);
    }
  }

  /**
   * Inclusive at both bounds; returns false at the first coordinate found outside the box.
   */
  private static boolean inRange(double[] point, double[] min, double[] max) {
    for (int i = 0; i < point.length; i++) {
      if (point[i] < min[i] || point[i] > max[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Copies of every stored point in preorder: node, then left subtree, then right subtree. Returns
   * an empty list for an empty tree.
   */
  public synchronized List<double[]> points() {
    List<double[]> result = new ArrayList<>();
    collectPoints(root, result);
    return result;
  }

  private void collectPoints(Node current, List<double[]> result) {
    if (current == null) {
      return;
    }
    result.add(current.getPoint().clone());
    collectPoints(current.getLeft(), result);
    collectPoints(current.getRight(), result);
  }

  /**
   * Snapshot of the tree as nested records.
   */
  public synchronized NodeView view() {
    // Deep copy of the structure with cloned points, or null for an empty tree. Later inserts do
    // not change a view already returned.
    return buildView(root);
  }

  private NodeView buildView(Node node) {
    if (node == null) {
      return null;
    }
    return new NodeView(node.getPoint().clone(), buildView(node.getLeft()), buildView(node.getRight()));
  }

  public int getDimensions() {
    return dimensions;
  }

  /**
   * Returns the live root node rather than a snapshot; view gives a detached copy.
   */
  public Node getRoot() {
    return root;
  }

  /**
   * Tree node. Its point is set once in the constructor; only its child links change, and insert
   * is the only caller that sets them.
   */
  public static class Node {
    private final double[] point;
    private Node left;
    private Node right;

    public Node(double[] point, Node left, Node right) {
      this.point = point;
      this.left = left;
      this.right = right;
    }

    public double[] getPoint() {
      return point;
    }

    public Node getLeft() {
      return left;
    }

    public Node getRight() {
      return right;
    }

    public void setLeft(Node left) {
      this.left = left;
    }

    public void setRight(Node right) {
      this.right = right;
    }
  }

  /**
   * Result of a query paired with the step-by-step trace of the traversal.
   */
  public record QueryTrace(List<double[]> points, List<TraceStep> trace) {
  }

  /**
   * View of a single tree node: the point plus optional left and right
   * subtrees.
   */
  public record NodeView(double[] point, NodeView left, NodeView right) {
  }

  /**
   * Result of a single-nearest query paired with the full traversal trace,
   * including pruning decisions.
   */
  public record NearestTrace(double[] point, List<TraceStep> trace) {
  }

  /**
   * One step of a query traversal. The kind indicates what the step did:
   * visit a node, prune the left subtree, or prune the right subtree. In
   * the prune cases, the point/axis describe the node whose subtree was
   * skipped.
   */
  public record TraceStep(StepKind kind, double[] point, int axis) {
  }

  public enum StepKind {
    VISIT,
    PRUNE_LEFT,
    PRUNE_RIGHT;
  }

  /**
   * Heap entry pairing a stored point with its squared distance to the target, so that distance is
   * computed once per node.
   */
  private record Candidate(double[] point, double distanceSquared) {
  }

}
