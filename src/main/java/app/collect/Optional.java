package app.collect;

import java.io.Serializable;

/**
 * A value that may be present; subclasses say whether it is and hold the reference.
 */
public abstract class Optional implements Serializable {
    public abstract Object getReference();

    public abstract boolean isPresent();
}
