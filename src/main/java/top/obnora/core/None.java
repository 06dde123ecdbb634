/*
 * Empty option. foreach does nothing, map returns a new None without calling the mapper, and
 * getOrElse always returns the fallback, even a null one.
 */
package top.obnora.core;

import java.util.function.Consumer;
import java.util.function.Function;

public final class None<T> extends AbstractOption<T> {

    private None() {
    }

    public static <T> None<T> apply() {
        return new None<>();
    }

    @Override
    public void foreach(Consumer<? super T> consumer) {
    }

    @Override
    public <R> AbstractOption<R> map(Function<? super T, ? extends R> mapper) {
        return None.apply();
    }

    @Override
    public T getOrElse(T other) {
        return other;
    }

}
