/*
 * Holds two public fields, a and b, open to change after construction.
 */
package eu.lorrelia.fdaq.javaext;

/** Two mutable values. */
public class Pair<A, B> {

    public A a;
    public B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
