package com.example.test_dezign.Nom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Кастомный Drawable, который рисует анимированную пунктирную рамку.
 * Используется DashPathEffect и быстрое обновление фазы через Handler.
 */
public class MovingBorderDrawable extends Drawable {

    // Цвет желтый (COLOR_YELLOW)
    private static final int COLOR = 0xFFFFFF00;
    // Ширина линии обводки
    private static final int STROKE_WIDTH = 8;
    // Длина штриха и промежутка
    private static final int DASH_LENGTH = 20;
    private static final int GAP_LENGTH = 20;
    // Задержка кадра: 30 мс (33.3 кадра в секунду) для плавности
    private static final long ANIMATION_DELAY = 30;
    private final Rect boundsRect = new Rect();
    private final Paint paintBorder;
    private int borderColor = COLOR; // Текущий цвет обводки
    private int backgroundColor = Color.TRANSPARENT;
    // Текущая фаза смещения для анимации пунктира
    private float currentPhase = 0;
    /**
     * The handler runs on the main looper, so every frame and every invalidateSelf call happens on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isAnimating = false;
    // Runnable, который вызывает invalidateSelf() для перерисовки
    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            // Шаг анимации: смещаем фазу
            currentPhase -= 2.0f;
            // The phase wraps after one full dash-plus-gap period of 40 px, moving 2 px per frame.
            // That makes a 20-frame loop, about 0.6 s at 30 ms per frame, and keeps the float from
            // growing without limit.
            if (currentPhase <= -(DASH_LENGTH + GAP_LENGTH)) {
                currentPhase = 0;
            }
            // Перерисовка Drawable
            invalidateSelf();
            // Планируем следующий кадр, если включена анимация и рамка видна
            if (isAnimating && isVisible()) {
                handler.postDelayed(this, ANIMATION_DELAY);
            }
        }
    };

    public MovingBorderDrawable() {
        paintBorder = new Paint();
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(STROKE_WIDTH);
        paintBorder.setStrokeJoin(Paint.Join.ROUND);
        paintBorder.setStrokeCap(Paint.Cap.ROUND);
        paintBorder.setAntiAlias(true); // Сглаживание для плавности
    }

    /**
     * Устанавливает цвет линии рамки.
     *
     * @param color Цвет (например, Color.RED).
     */
    public void setBorderColor(int color) {
        this.borderColor = color;
        // Сообщаем системе, что Drawable нужно перерисовать с новым цветом
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Смещаем границы на половину ширины обводки, чтобы рамка была внутри View
        int halfStroke = STROKE_WIDTH / 2;
        // boundsRect is inset by half of the 8 px stroke, but draw does not use it.
        boundsRect.set(
                bounds.left + halfStroke,
                bounds.top + halfStroke,
                bounds.right - halfStroke,
                bounds.bottom - halfStroke
        );
    }

    @Override
    public void draw(Canvas canvas) {

        // Рисуем обводку с помощью анимированного DashPathEffect
        paintBorder.setColor(borderColor);

        // Создаем DashPathEffect с текущим смещением (currentPhase)
        DashPathEffect dashPathEffect = new DashPathEffect(
                new float[]{DASH_LENGTH, GAP_LENGTH},
                currentPhase
        );
        paintBorder.setPathEffect(dashPathEffect);

        // Получаем границы и рисуем прямоугольник
        Rect r = getBounds();
        // Each side is inset by 4 px, half of STROKE_WIDTH, so the whole stroke stays inside the
        // bounds instead of being clipped at the edges.
        canvas.drawRect(r.left + 4, r.top + 4, r.right - 4, r.bottom - 4, paintBorder);

    }

    /**
     * Запускает непрерывную анимацию обводки.
     */
    public void start() {
        // The guard stops a second start() from launching a parallel loop that would move the
        // dashes at double speed.
        if (!isAnimating) {
            isAnimating = true;
            handler.removeCallbacks(animator); // Удаляем старые коллбеки
            // The first frame runs at once, inside the caller, and later frames follow every
            // ANIMATION_DELAY.
            animator.run(); // Запускаем цикл анимации
        }
    }

    /**
     * Останавливает непрерывную анимацию обводки.
     */
    public void stop() {
        isAnimating = false;
        handler.removeCallbacks(animator); // Удаляем ожидающие коллбеки
    }

    /**
     * The view hides its background when it leaves the window (a recycled row, a closed screen):
     * the frames stop then, and a running animation goes on when the view shows it again.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        handler.removeCallbacks(animator);
        if (visible && isAnimating) {
            handler.postDelayed(animator, ANIMATION_DELAY);
        }
        return super.setVisible(visible, restart);
    }

    @Override
    public void setAlpha(int alpha) {
        paintBorder.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paintBorder.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Показывает, что Drawable может содержать прозрачность
        return PixelFormat.TRANSLUCENT;
    }
}
