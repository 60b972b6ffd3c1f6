// Stands in for AndroidX FileProvider's path strategy (not served here): the roots configured for
// one authority, each root's name mapped to its canonical directory.
package provider;

import java.io.File;
import java.util.Map;

public final class ProviderRoots {
    public final String authority;
    public final Map<String, File> roots;

    public ProviderRoots(String authority, Map<String, File> roots) {
        this.authority = authority;
        this.roots = roots;
    }
}
