package eu.lorrelia.fdaq.javaext;

import java.util.function.Function;

/**
 * Static array helpers: null-aware equality searches and in-place element-wise arithmetic.
 */
public class FutureArrays {

    /**
     * Check if any of the values in an array is equal to a query. Equality
     * is determined with the default equals method.
     * 
     * @param <T> array type.
     * @param array where to look.
     * @param query what to see if it exists in the array.
     * @return <code>true</code> if <code>query</code> is present
     * in <code>array</code>, <code>false</code> otherwise.
     */
    public static <T> boolean anyEqual( final T[] array, final T query )
    {
        if ( array == null )
            return false;
        for ( T element : array )
            if ( ( query == null && element == null )
                    || ( query != null && query.equals(element) ) )
                return true;
        return false;
    }

    /**
     * Behaves like anyEqual. A null value matches a null element, and a null array gives false.
     */
    public static <T> boolean anyEquals(T[] array, T value) {
        if (array==null) return false ;

        for (T v : array) {
            if (value==null && v==null) {
                return true;
            }
            if (value!=null && value.equals(v)) {
                return true;
            }
        }

        return false ;
    }

    /**
     * Check if all values in an array are equal to a query. Equality is
     * determined with the default equals method.
     * 
     * @param <T> array type.
     * @param array where to look.
     * @param value what to see if it exists in the array.
     * @return <code>true</code> if <code>value</code> is present all over
     * in <code>array</code>, <code>false</code> otherwise.
     */
    public static <T> boolean allEqual(T[] array, T value) {
        // A null array gives false, but an empty array gives true.
        if (array==null) return false ;

        for (T v : array) {
            if (value==null && v!=null) {
                return false;
            }
            if (value!=null && !value.equals(v)) {
                return false;
            }
        }

        return true ;
    }

    /**
     * Check if no values in an array are equal to a query. Equality
     * is determined with the default equals method.
     * 
     * @param <T> array type.
     * @param array where to look.
     * @param value what to see if it exists in the array.
     * @return <code>true</code> if <code>value</code> is not present
     * in <code>array</code>, <code>false</code> otherwise.
     */
    public static <T> boolean noneEqual(T[] array, T value) {
        // True for a null array, because anyEquals returns false for it.
        return !anyEquals(array, value);
    }

    /**
     * cast is applied to every element, nulls included, and its result is compared with value.
     */
    public static <T, U> boolean anyEquals(T[] array, U value, Function<T, U> cast) {
        if (array==null) return false ;

        for (T v : array) {
            U vv = cast.apply(v);
            if (value==null && vv==null) {
                return true;
            }
            if (value!=null && value.equals(vv)) {
                return true;
            }
        }

        return false ;
    }

    /**
     * A null array gives false and an empty array gives true, as in allEqual.
     */
    public static <T, U> boolean allEqual(T[] array, U value, Function<T, U> cast) {
        if (array==null) return false ;

        for (T v : array) {
            U vv = cast.apply(v);
            if (value==null && vv!=null) {
                return false;
            }
            if (value!=null && !value.equals(vv)) {
                return false;
            }
        }

        return true ;
    }

    public static <T, U> boolean noneEqual(T[] array, U value, Function<T, U> cast) {
        return !anyEquals(array, value, cast);
    }

    /**
     * Adds in place, repeating a2 cyclically: {1,2,3} plus {10,20} gives {11,22,13}. An empty a2
     * throws ArithmeticException from the modulo.
     */
    public static void add(int[] a1, int[] a2) {
        for (int i = 0; i < a1.length; i++) {
            a1[i] += a2[i%a2.length];
        }
    }

    public static void add(double[] a1, double[] a2) {
        for (int i = 0; i < a1.length; i++) {
            a1[i] += a2[i%a2.length];
        }
    }

    public static void add(int[] a1, int val) {
        for (int i = 0; i < a1.length; i++) {
            a1[i] += val;
        }
    }

    public static void add(double[] a1, double val) {
        for (int i = 0; i < a1.length; i++) {
            a1[i] += val;
        }
    }

    /**
     * Integer division truncates toward zero, and a zero divisor throws ArithmeticException. The
     * double overloads give infinity or NaN instead.
     */
    public static void divide(int[] a1, int[] a2) {
        for (int i = 0; i < a1.length; i++) {
            a1[i] /= a2[i%a2.length];
        }
    }

    public static void divide(double[] a1, double[] a2) {
        for (int i = 0; i < a1.length; i++) {
            a1[i] /= a2[i%a2.length];
        }
    }

    public static void divide(int[] a1, int val) {
        for (int i = 0; i < a1.length; i++) {
            a1[i] /= val;
        }
    }

    public static void divide(double[] a1, double val) {
        for (int i = 0; i < a1.length; i++) {
            a1[i] /= val;
        }
    }

    public static float[] castToFloat(double[] a1) {
        float[] a2 = new float[a1.length] ;
        for (int i = 0; i < a1.length; i++) {
            a2[i] = (float)a1[i];
        }
        return a2 ;
    }

    /**
     * Rounds to nearest with halves going up: 2.5 gives 3, -2.5 gives -2, NaN gives 0.
     */
    public static int[] castToInt(double[] a1) {
        int[] a2 = new int[a1.length] ;
        for (int i = 0; i < a1.length; i++) {
            a2[i] = (int)Math.round(a1[i]);
        }
        return a2 ;
    }

    public static long[] castToLong(double[] a1) {
        long[] a2 = new long[a1.length] ;
        for (int i = 0; i < a1.length; i++) {
            a2[i] = Math.round(a1[i]);
        }
        return a2 ;
    }
}
