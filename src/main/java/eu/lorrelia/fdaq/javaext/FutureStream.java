/*
 * Static helpers pass each array element together with its index to a function. The file also adds
 * three-argument counterparts of the standard functional interfaces, whose andThen methods chain
 * calls.
 */
package eu.lorrelia.fdaq.javaext;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class FutureStream {
    public static <T, U> Stream<U> mapWithIndex(T[] source, BiFunction<Integer, T, U> fn) {
        // The stream is lazy, so fn runs and the array is read only when a terminal operation
        // consumes it; an empty array yields an empty stream.
        return IntStream.range(0, source.length).mapToObj(num -> fn.apply(num, source[num]));
    }
    
    public static <T> void forEachWithIndex(T[] source, BiConsumer<Integer, T> fn) {
        IntStream.range(0, source.length).forEach(num -> fn.accept(num, source[num]));
    }
    
    public interface TriFunction<T, U, V, R> {
        R apply(T t, U u, V v);

        default <X> TriFunction<T, U, V, X> andThen(
            Function<? super R, ? extends X> fn) {
            return (t, u, v) -> fn.apply(apply(t, u, v));
        }
    }

    public interface TriConsumer<T, U, V> {
        void accept(T t, U u, V v);

        default TriConsumer<T, U, V> andThen(TriConsumer<? super T, ? super U, ? super V> other) {
            // This consumer runs first and then the other, with the same three arguments; an
            // exception from the first skips the second.
            return (x, y, z) -> {
                accept(x, y, z);
                other.accept(x, y, z);
            };
        }
    }
}
