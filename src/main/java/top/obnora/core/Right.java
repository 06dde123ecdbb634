/*
 * Right side of the Either. fold always applies the right mapper, so flatMap on a Right runs its
 * mapper on the stored value.
 */
package top.obnora.core;

import java.util.function.Function;

public final class Right<L, R> extends AbstractEither<L, R> {

    private final R value;

    private Right(R value) {
        this.value = value;
    }

    public static <L, R> Right<L, R> apply(R value) {
        return new Right<>(value);
    }

    @Override
    public <X> X fold(Function<? super L, ? extends X> leftMapper, Function<? super R, ? extends X> rightMapper) {
        return rightMapper.apply(value);
    }

}
