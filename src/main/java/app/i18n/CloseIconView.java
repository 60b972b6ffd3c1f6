/*
 * Clickable view that draws a round-capped ✕ from two crossing lines centred in its bounds, using
 * a stroke colour supplied by the caller.
 */
package app.i18n;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import net.calnovia.calnovia_app.ShareActivity;

/** 닫기 버튼의 ✕ 아이콘을 직접 그리는 클릭 가능한 뷰. */
public final class CloseIconView extends View {
    public final Paint paint;

    public CloseIconView(ShareActivity context, int color) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2.4f * context.getResources().getDisplayMetrics().density);
        // Clickable and focusable are set so the view can take click listeners and keyboard focus
        // like a button.
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // s is half the cross width. At density 3 it is 27px, so the ✕ fills a 54px square around
        // the centre.
        float s = 9f * getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawLine(cx - s, cy - s, cx + s, cy + s, paint);
        canvas.drawLine(cx + s, cy - s, cx - s, cy + s, paint);
    }
}
