package flipboard.gui.decorations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The top edge of a comment box: a thin line with a small notch pointing up at its start, as under
 * a caption. Black on light backgrounds, white when inverted.
 */
public class CommentBoxDecorationView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;

    public CommentBoxDecorationView(Context context) {
        this(context, null);
    }

    public CommentBoxDecorationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.BLACK);
    }

    public void setInverted(boolean inverted) {
        paint.setColor(inverted ? Color.WHITE : Color.BLACK);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the notch is 8dp tall unless the parent sets a height
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : Math.round(8 * density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight() - density / 2;
        float notchStart = getPaddingLeft() + 8 * density;
        float notchHeight = getHeight() - density;
        path.reset();
        path.moveTo(getPaddingLeft(), bottom);
        path.lineTo(notchStart, bottom);
        path.lineTo(notchStart + notchHeight, bottom - notchHeight);
        path.lineTo(notchStart + 2 * notchHeight, bottom);
        path.lineTo(getWidth() - getPaddingRight(), bottom);
        canvas.drawPath(path, paint);
    }
}
