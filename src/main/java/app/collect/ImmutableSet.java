package app.collect;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Set;

/**
 * Read-only set; add and remove throw, equality and hash follow the Set contract.
 */
public abstract class ImmutableSet extends AbstractCollection implements Set {
    public abstract UnmodifiableIterator unmodifiableIterator();

    @Override
    public Iterator iterator() {
        return unmodifiableIterator();
    }

    /**
     * Copies the elements to the front of dst and returns how many were written.
     */
    public int copyIntoArray(Object[] dst) {
        int index = 0;
        for (Object element : this) dst[index++] = element;
        return index;
    }

    public ImmutableList asList() {
        return ImmutableList.asImmutableList(toArray(), size());
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) return true;
        if (!(object instanceof Set)) return false;
        Set set = (Set) object;
        return set.size() == size() && containsAll(set);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Object element : this) hash += element == null ? 0 : element.hashCode();
        return hash;
    }
}
