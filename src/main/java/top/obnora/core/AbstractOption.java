package top.obnora.core;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * An optional value: {@link Some} holds one, {@link None} holds none.
 */
public abstract class AbstractOption<T> {

    public abstract void foreach(Consumer<? super T> consumer);

    public abstract <R> AbstractOption<R> map(Function<? super T, ? extends R> mapper);

    /**
     * other comes back only for None; Some returns its own value, even null.
     */
    public abstract T getOrElse(T other);

}
