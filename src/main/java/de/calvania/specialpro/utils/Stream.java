/*
 * Small eager wrapper around a collection. of() keeps a reference to the given collection. map()
 * applies the function to every element at once into a new list and wraps that list. unwrap
 * returns the held collection, or passes it to a caller-supplied converter and returns its result.
 */
package de.calvania.specialpro.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("ALL")
public class Stream<T> {

    public static <I> Stream<I> of(Collection<? extends I> collection) {
        return new Stream<>(collection);
    }

    private final Collection<? extends T> mContent;

    private Stream(Collection<? extends T> collection) {
        mContent = collection;
    }

    public <O> Stream<O> map(Function<T, O> mapper) {
        List<O> result = new ArrayList<>(mContent.size());
        for (T t : mContent) {
            result.add(mapper.apply(t));
        }

        // The new list has the same size and iteration order as the source, and mapper results are
        // kept even when null.
        return new Stream(result);
    }

    public <O> O unwrap(UnWrapper<T, O> caster) {
        return caster.apply(mContent);
    }

    public Collection<? extends T> unwrap() {
        return mContent;
    }

    public interface Function<I, O> {
        O apply(I value);
    }

    public interface UnWrapper<I, O> extends Function<Collection<? extends I>, O> {
        O apply(Collection<? extends I> data);
    }
}
