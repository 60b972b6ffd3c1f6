/*
 * Stand-in for EmojiCompat's default configuration (DefaultEmojiCompatConfig.create): finds the
 * emoji font provider that the system image installs, if any.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import app.share.FontSource;

public final class DefaultEmojiCompatConfig {
    private DefaultEmojiCompatConfig() {
    }

    public static final class FontConfig {
        public final FontSource delegate;

        FontConfig(FontSource delegate) {
            this.delegate = delegate;
        }
    }

    /**
     * A config loading from the first system provider answering the emoji font action, or null
     * when the device has none.
     */
    public static FontConfig create(Context context) {
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        for (ResolveInfo info : context.getPackageManager().queryIntentContentProviders(intent, 0)) {
            ProviderInfo provider = info.providerInfo;
            if (provider == null || provider.applicationInfo == null) continue;
            if ((provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) continue;
            return new FontConfig(new FontSource(context, provider.authority));
        }
        return null;
    }
}
