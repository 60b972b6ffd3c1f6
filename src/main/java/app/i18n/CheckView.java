package app.i18n;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** 원형 체크 아이콘. 선택: 초록 채움 원 + 하얀 ✓, 미선택: 얇은 회색 링. */
public final class CheckView extends View {
    public final float density;
    public boolean checked = false;
    public final Paint fillPaint;
    public final Paint checkPaint;

    public CheckView(Context context) {
        super(context);
        // Density converts dp sizes to pixels; it is read once here, so every size used in drawing
        // scales with the screen.
        density = context.getResources().getDisplayMetrics().density;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkPaint.setColor(Color.WHITE);
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeWidth(2.2f * density);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public boolean getChecked() {
        return checked;
    }

    /**
     * invalidate schedules onDraw, so changing the state repaints the icon without any other call.
     */
    public void setChecked(boolean v) {
        checked = v;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = 10f * density;
        if (checked) {
            // fillPaint is shared by both branches, so its style and colour are set on every draw
            // rather than once.
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor("#058B4F"));
            canvas.drawCircle(cx, cy, r, fillPaint);
            Path path = new Path();
            // The three check points are offsets from the centre in dp, so the mark stays centred
            // at any view size.
            path.moveTo(cx - 4.5f * density, cy + 0.2f * density);
            path.lineTo(cx - 1.2f * density, cy + 3.4f * density);
            path.lineTo(cx + 4.8f * density, cy - 3.2f * density);
            canvas.drawPath(path, checkPaint);
        } else {
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(1.8f * density);
            fillPaint.setColor(Color.parseColor("#DDE3E0"));
            // The ring is drawn 1dp inside the radius. With a 1.8dp stroke centred on that line,
            // its outer edge sits at 9.9dp, just inside the 10dp filled circle.
            canvas.drawCircle(cx, cy, r - 1f * density, fillPaint);
        }
    }
}
