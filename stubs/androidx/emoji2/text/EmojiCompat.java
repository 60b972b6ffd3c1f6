/*
 * Stand-in for EmojiCompat, here only its metadata loader callback
 * (EmojiCompat.MetadataRepoLoaderCallback): told the loaded emoji font, or why it could not be loaded.
 */
package androidx.emoji2.text;

import java.nio.ByteBuffer;

public final class EmojiCompat {
    private EmojiCompat() {
    }

    public abstract static class MetadataRepoLoaderCallback {
        public abstract void onLoaded(ByteBuffer font);

        public abstract void onFailed(Throwable throwable);
    }
}
