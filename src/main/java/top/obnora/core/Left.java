/*
 * Left side of the Either. fold always applies the left mapper, so flatMap and other right-side
 * steps pass the stored value through untouched.
 */
package top.obnora.core;

import java.util.function.Function;

public final class Left<L, R> extends AbstractEither<L, R> {

    private final L value;

    private Left(L value) {
        this.value = value;
    }

    public static <L, R> Left<L, R> apply(L value) {
        return new Left<>(value);
    }

    @Override
    public <X> X fold(Function<? super L, ? extends X> leftMapper, Function<? super R, ? extends X> rightMapper) {
        return leftMapper.apply(value);
    }

}
