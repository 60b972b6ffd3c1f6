package app.i18n;

import android.view.View;

import net.calnovia.calnovia_app.ShareActivity;

/** 클릭 시 시트를 닫거나(kind 0·1) 넘겨받은 함수를 호출한다(그 밖). */
public final class ClickHandler implements android.view.View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        // Kinds 0 and 1 need a ShareActivity target. Any other kind needs a Function0, or the cast
        // fails.
        if (kind != 0 && kind != 1) {
            ((kotlin.jvm.functions.Function0) target).invoke();
            return;
        }
        ((ShareActivity) target).dismissSheet();
    }
}
