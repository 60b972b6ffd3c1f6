package app.i18n;

import java.io.File;

/** concat 목록 줄 만들기 매퍼 — 경로의 작은따옴표를 이스케이프해 "file 'p'"로 만든다. */
public final class ConcatLineFormatter implements kotlin.jvm.functions.Function1 {
    @Override
    public Object invoke(Object value) {
        final File f = (File) value;
        // Each ' becomes '\'' (close, escaped quote, reopen), so /a/it's.mp3 turns into file
        // '/a/it'\''s.mp3'.
        final String p = kotlin.text.StringsKt.replace(f.getAbsolutePath(), "'", "'\\''", false);
        return "file '" + p + "'";
    }
}
