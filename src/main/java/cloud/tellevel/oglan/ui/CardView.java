/*
 * Draws a playing card entirely on a Canvas: either a face with a centred rank and suit glyph plus
 * a corner index repeated upside down, or a back with a hatched inner panel. Setters store state
 * and call invalidate(), and onDraw paints in a fixed order: base, face content, amber frame,
 * dimming overlay, then badge. setLegal and setCardSelected also lift the view through
 * translationY via applyRaise, and setLegal turns clicks on or off. Radius, text sizes and offsets
 * are fractions of width and height, with dp() for fixed amounts.
 */
package cloud.tellevel.oglan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import cloud.tellevel.oglan.R;
import cloud.tellevel.oglan.model.Card;

/**
 * Нарисованная игральная карта (без внешних изображений).
 *
 * <p>Одна вью умеет быть лицом (ранг и масть в центре, угловые ранг/масть,
 * зеркально для нижнего угла) и рубашкой (синий рисунок + внутренняя рамка). Размер — 64×92dp,
 * скругление 12%, подъём через translationY (дополнительно 6dp при выборе).</p>
 *
 * <p>Состояния: {@link #setLegal(boolean, float)} — включённость + подъём; {@link #setCardSelected},
 * {@link #setHighlighted} (amber-рамка выбора/подсветки);
 * {@link #setBadgeCount} — amber-бейдж с числом.</p>
 */
public class CardView extends View {

    // --- Цвета ---
    private static final int FACE = Color.rgb(0xFF, 0xFC, 0xF4);
    private static final int FACE_EDGE = Color.rgb(0xC6, 0xBC, 0xA6);
    private static final int RED = Color.rgb(0xC6, 0x28, 0x28);
    private static final int BLACK = Color.rgb(0x1C, 0x1C, 0x1E);
    private static final int BACK = Color.rgb(0x18, 0x34, 0x4E);
    private static final int BACK_INNER = Color.rgb(0x26, 0x4E, 0x70);
    private static final int AMBER = Color.rgb(0xFF, 0xB3, 0x00);

    /**
     * Null draws a blank face with only its edge.
     */
    private Card card;
    private boolean faceDown;
    private boolean legal = true;
    private boolean cardSelected;
    private boolean highlighted;
    private int badgeCount;
    /**
     * Lift in pixels for a legal card, set by setLegal.
     */
    private float baseRaise;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Reused for the clip on every back draw, so no Path is allocated per frame.
     */
    private final Path clipPath = new Path();

    public CardView(Context context) {
        super(context);
        init();
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Makes sure onDraw is called for this plain View.
        setWillNotDraw(false);
    }

    /** Показать лицо карты. */
    public void setCard(Card card) {
        this.card = card;
        // Setting a card always shows its face; call setFaceDown(true) afterwards for a back.
        this.faceDown = false;
        updateDescription();
        invalidate();
    }

    /** Рубашка вкл/выкл. */
    public void setFaceDown(boolean faceDown) {
        this.faceDown = faceDown;
        updateDescription();
        invalidate();
    }

    /**
     * Включённость карты: нелегальная затеняется и не кликается,
     * легальная поднимается на {@code raisePx}.
     */
    public void setLegal(boolean legal, float raisePx) {
        this.legal = legal;
        // raisePx is in pixels, stored as given and used directly as the translationY offset in
        // applyRaise.
        this.baseRaise = raisePx;
        // An illegal card is disabled and not clickable, so it does not respond to taps.
        setEnabled(legal);
        setClickable(legal);
        applyRaise();
        invalidate();
    }

    /** Выбрана игроком: amber-рамка и дополнительный подъём. */
    public void setCardSelected(boolean selected) {
        this.cardSelected = selected;
        applyRaise();
        invalidate();
    }

    /** Amber-контур без выбора. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        invalidate();
    }

    /** Число в amber-бейдже. 0 — бейдж скрыт. */
    public void setBadgeCount(int count) {
        // Negative counts are clamped to 0, which hides the badge.
        this.badgeCount = Math.max(0, count);
        invalidate();
    }

    /**
     * Same as not legal; for a face-up card the dimming overlay is drawn exactly when this is
     * true.
     */
    public boolean isDimmed() {
        return !legal;
    }

    public boolean isCardSelected() {
        return cardSelected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public Card getCard() {
        return card;
    }

    /**
     * A selected card rises dp(6) above its base lift even if illegal; an unselected one rises
     * only when legal. At density 2 with baseRaise 12: selected -24, legal -12, illegal 0.
     */
    private void applyRaise() {
        if (cardSelected) {
            setTranslationY(-(baseRaise + dp(6)));
        } else {
            setTranslationY(legal ? -baseRaise : 0f);
        }
    }

    private void updateDescription() {
        if (faceDown) {
            // A face-down card is described only as a back, hiding its rank and suit.
            setContentDescription(getContext().getString(R.string.cd_card_back));
        } else if (card == null) {
            setContentDescription(null);
        } else {
            setContentDescription(getContext().getString(
                    R.string.cd_card, card.rank, card.suitNameRu()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 64×92 dp, e.g. 128×184 px at density 2, unless the parent's spec limits it.
        int desiredWidth = dp(64);
        int desiredHeight = dp(92);
        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Nothing is drawn before layout gives a size.
        if (width <= 0 || height <= 0) {
            return;
        }
        float inset = dp(1.2f);
        // Corner radius is 12% of the shorter side: 15.36 px on a 128×184 card.
        float radius = Math.min(width, height) * 0.12f;
        rect.set(inset, inset, width - inset, height - inset);

        // The back returns before the frame, dimming and badge, so a face-down card shows none of
        // these states.
        if (faceDown) {
            drawBack(canvas, radius);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(FACE);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(FACE_EDGE);
        canvas.drawRoundRect(rect, radius, radius, paint);

        if (card != null) {
            drawFace(canvas, width, height);
        }
        if (highlighted || cardSelected) {
            // The amber frame uses its own inset, then rect is restored so the dimming below
            // covers the full card shape.
            rect.set(dp(2.2f), dp(2.2f), width - dp(2.2f), height - dp(2.2f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3.2f));
            paint.setColor(AMBER);
            canvas.drawRoundRect(rect, radius, radius, paint);
            rect.set(inset, inset, width - inset, height - inset);
        }

        // Drawn after the frame so the frame is dimmed too, but before the badge, which stays
        // bright.
        if (!legal) {
            // Затенение нелегальной карты.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(140, 8, 26, 18));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        if (badgeCount > 0) {
            drawBadge(canvas, width);
        }
    }

    private void drawBadge(Canvas canvas, float width) {
        // Radius is 10 dp but at most 19% of width: at density 2 on a 128 px card r = min(20,
        // 24.32) = 20, centred at (96, 32) with text size 25.
        float r = Math.min(dp(10), width * 0.19f);
        float cx = width - r - dp(6);
        float cy = r + dp(6);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AMBER);
        canvas.drawCircle(cx, cy, r, paint);
        textPaint.setColor(BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(r * 1.25f);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so this baseline puts the middle of the text's ascent-to-descent
        // span on cy.
        float baseline = cy - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(String.valueOf(badgeCount), cx, baseline, textPaint);
    }

    /** Рубашка: синий фон + внутренняя светлая рамка + диагональная штриховка. */
    private void drawBack(Canvas canvas, float radius) {
        float width = getWidth();
        float height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACK);
        // Fills rect as last set by onDraw, so the back shares the face's outline.
        canvas.drawRoundRect(rect, radius, radius, paint);

        float inset = Math.min(width, height) * 0.09f;
        // Inner panel inset by 9% of the shorter side, with a radius 70% of the outer one.
        RectF inner = new RectF(inset, inset, width - inset, height - inset);
        paint.setColor(BACK_INNER);
        canvas.drawRoundRect(inner, radius * 0.7f, radius * 0.7f, paint);

        // Диагональная штриховка внутри внутренней рамки.
        canvas.save();
        clipPath.reset();
        clipPath.addRoundRect(inner, radius * 0.7f, radius * 0.7f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, dp(0.8f)));
        paint.setColor(Color.argb(90, 255, 255, 255));
        // Line spacing is width/5 but at least 7 dp: 25.6 px on a 128 px card at density 2.
        float step = Math.max(dp(7), width / 5f);
        // Each pass draws a pair of 45° lines, since x and y both change by height; starting at
        // -height and running past width+height lets the lines cover every corner before the clip
        // trims them.
        for (float x = -height; x < width + height; x += step) {
            canvas.drawLine(x, 0, x + height, height, paint);
            canvas.drawLine(x, height, x + height, 0, paint);
        }
        // Restores the canvas so the clip doesn't limit later drawing.
        canvas.restore();
    }

    /** Лицо: ранг и масть в центре + угловые индексы (нижний зеркально). */
    private void drawFace(Canvas canvas, float width, float height) {
        int ink = card.isRed() ? RED : BLACK;
        textPaint.setColor(ink);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Центральный ранг + масть.
        drawCentered(canvas, card.rank, width * 0.5f, height * 0.38f, height * 0.30f, width * 0.62f);
        // Rank centre sits at 38% of height and suit at 72%, both sized at 30% of height and
        // shrunk to fit 62% and 52% of width.
        drawCentered(canvas, card.suitGlyph(), width * 0.5f, height * 0.72f, height * 0.30f, width * 0.52f);

        // Угловой индекс (и зеркально для нижнего угла).
        canvas.save();
        drawCorner(canvas, width, height);
        // Turning the canvas 180° about the centre makes the second call draw the same top-left
        // index upside down in the bottom-right corner; restore undoes the turn.
        canvas.rotate(180f, width * 0.5f, height * 0.5f);
        drawCorner(canvas, width, height);
        canvas.restore();
    }

    private void drawCorner(Canvas canvas, float width, float height) {
        // Leaves the align at LEFT; drawFace and drawBadge set CENTER again before their centred
        // text.
        textPaint.setTextAlign(Paint.Align.LEFT);
        float rankSize = height * 0.165f;
        float x = width * 0.06f;
        float y = height * 0.05f;
        textPaint.setTextSize(rankSize);
        fitWidth(card.rank, rankSize, width * 0.19f);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Subtracting the negative ascent puts the top of the rank text at y, 5% below the top
        // edge.
        float baseline = y - metrics.ascent;
        canvas.drawText(card.rank, x, baseline, textPaint);
        textPaint.setTextSize(height * 0.135f);
        // Starts the suit 92% of the rank's ascent height below y, so it sits just under the rank;
        // its size, 13.5% of height, is not fitted to width.
        float suitBaseline = y + (baseline - y) * 0.92f - textPaint.getFontMetrics().ascent;
        canvas.drawText(card.suitGlyph(), x, suitBaseline, textPaint);
    }

    private void drawCentered(
            Canvas canvas, String text, float cx, float cy, float size, float maxWidth) {
        textPaint.setTextSize(size);
        fitWidth(text, size, maxWidth);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = cy - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
    }

    /** Сжать размер текста до ширины, чтобы «10» не переезжал, а длинные символы не вылезали. */
    private void fitWidth(String text, float size, float maxWidth) {
        float measured = textPaint.measureText(text);
        // Scales size by maxWidth/measured: a 60 px wide "10" at size 30 with maxWidth 40 becomes
        // size 20. The measured > 0 check keeps the ratio from dividing by zero.
        if (measured > maxWidth && measured > 0f) {
            textPaint.setTextSize(size * (maxWidth / measured));
        }
    }

    private int dp(float value) {
        // Rounds to whole pixels, so dp(1.2f) is 2 px at density 2 and 1 px at density 1.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
