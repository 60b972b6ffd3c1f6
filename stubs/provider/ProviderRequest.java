/*
 * Stand-in for EmojiCompat's font-loading request (the loader that asks the font provider): holds
 * the context the emoji font is looked up from.
 */
package provider;

import android.content.Context;

public final class ProviderRequest {
    public final Context context;

    public ProviderRequest(Context context) {
        this.context = context;
    }
}
