package top.obnora.core;

import java.util.function.Function;

/**
 * Either a {@link Left} value, by convention the error, or a {@link Right} value, the result.
 */
public abstract class AbstractEither<L, R> {

    /**
     * Exactly one mapper runs, picked by the subclass; the other is never called.
     */
    public abstract <X> X fold(Function<? super L, ? extends X> leftMapper, Function<? super R, ? extends X> rightMapper);

    /**
     * Runs the mapper on a right value; a left value is passed on unchanged.
     */
    public <R2> AbstractEither<L, R2> flatMap(Function<? super R, ? extends AbstractEither<L, R2>> mapper) {
        // Left::apply keeps the same left value under the new right type R2.
        return fold(Left::apply, mapper);
    }

}
