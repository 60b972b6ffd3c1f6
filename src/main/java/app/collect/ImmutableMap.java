package app.collect;

import java.util.AbstractMap;

/**
 * Read-only map whose entries come as an ImmutableSet; put and remove throw.
 */
public abstract class ImmutableMap extends AbstractMap {
    @Override
    public abstract ImmutableSet entrySet();
}
