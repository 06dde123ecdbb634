/*
 * Option holding one value, which may be null because apply does not check it. foreach and map
 * always call their function, map wraps even a null result in Some, and getOrElse ignores the
 * fallback.
 */
package top.obnora.core;

import java.util.function.Consumer;
import java.util.function.Function;

public final class Some<T> extends AbstractOption<T> {

    private final T value;

    private Some(T value) {
        this.value = value;
    }

    public static <T> Some<T> apply(T value) {
        return new Some<>(value);
    }

    @Override
    public void foreach(Consumer<? super T> consumer) {
        consumer.accept(value);
    }

    @Override
    public <R> AbstractOption<R> map(Function<? super T, ? extends R> mapper) {
        return Some.apply(mapper.apply(value));
    }

    @Override
    public T getOrElse(T other) {
        return value;
    }

}
