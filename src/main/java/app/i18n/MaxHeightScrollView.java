package app.i18n;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

/** 높이를 생성 시 받은 값 이하로 제한하는 ScrollView. */
public final class MaxHeightScrollView extends ScrollView {

    /**
     * Upper bound in pixels, applied as the AT_MOST height on every measure pass.
     */
    public final int maxHeight;

    public MaxHeightScrollView(Context context, int maxHeight) {
        super(context);
        this.maxHeight = maxHeight;
    }

    /**
     * The incoming height spec is ignored, so the parent can never make this view taller than the
     * stored value.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 폭 스펙은 그대로 두고, 높이는 받은 값까지(AT_MOST)로 제한한다.
    super.onMeasure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
    }
}
