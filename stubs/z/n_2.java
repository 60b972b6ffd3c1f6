// Stands in for AndroidX credentials' GetCredentialRequest. No sign-in service exists here: the
// request only carries its options.
package z;

import java.util.List;

public final class n_2 {
    public final List<i2.b_2> options;

    public n_2(List<i2.b_2> options) {
        this.options = options;
    }
}
