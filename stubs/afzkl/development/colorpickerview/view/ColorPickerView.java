// Stand-in for the colorpickerview library's ColorPickerView: a hue strip (touch x -> hue) over a swatch of the picked colour.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    public interface OnColorDialogListener {
        void onOk();
        void onCancel();
    }

    private final Paint paint = new Paint();
    private int color;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    private float hue() {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (getWidth() == 0) return false;
        // Only the hue follows the touch, with saturation and value fixed at full, whereas the
        // library's view also picks both on its own panel.
        float x = Math.max(0, Math.min(e.getX(), getWidth() - 1));
        // Picked colours keep the starting colour's alpha.
        setColor((color & 0xFF000000) | (Color.HSVToColor(new float[]{360f * x / getWidth(), 1f, 1f}) & 0xFFFFFF));
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                (int) (96 * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight(), strip = h * 2 / 3;
        for (int x = 0; x < w; x++) {
            paint.setColor(Color.HSVToColor(new float[]{360f * x / w, 1f, 1f}));
            canvas.drawRect(x, 0, x + 1, strip, paint);
        }
        paint.setColor(Color.BLACK);
        float mx = hue() * w / 360f;
        canvas.drawRect(mx - 2, 0, mx + 2, strip, paint);
        paint.setColor(color | 0xFF000000);
        canvas.drawRect(0, strip, w, h, paint);
    }
}
