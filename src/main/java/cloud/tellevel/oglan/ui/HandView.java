package cloud.tellevel.oglan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cloud.tellevel.oglan.R;
import cloud.tellevel.oglan.model.Card;
import cloud.tellevel.oglan.model.GameState;
import cloud.tellevel.oglan.model.PlayOption;

/**
 * Рука игрока: карты залиты в один горизонтальный ряд, внахлёст.
 *
 * Раскладка считается в пикселях в момент bind (размеры берутся из
 * ресурсов через getResources()).
 *
 * Тап по карте — только сигнал наружу ({@link OnCardTapListener}); выбор
 * и реакция на него обрабатываются подписчиком.
 */
public class HandView extends HorizontalScrollView {

    /** Сигнал тапа — без логики выбора. */
    public interface OnCardTapListener {
        void onCardTap(int index, Card card);
    }

    /**
     * Single direct child of the scroll view; every card goes here, since HorizontalScrollView
     * accepts only one child.
     */
    private final LinearLayout row;

    private OnCardTapListener tapListener;
    private GameState boundState;
    /**
     * -1 means no card is selected; any out-of-range value simply matches no card.
     */
    private int selectedIndex = -1;
    private int selectedSetIndex;

    public HandView(Context context) {
        super(context);
        row = buildRow();
    }

    public HandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = buildRow();
    }

    private LinearLayout buildRow() {
        LinearLayout llRow = new LinearLayout(getContext());
        llRow.setOrientation(LinearLayout.HORIZONTAL);
        llRow.setGravity(Gravity.CENTER);

        // With fill viewport on, the row stretches to the view width when the hand is narrower, so
        // CENTER gravity centres the cards. Clipping is off so card content can draw past the row
        // and the padding.
        setFillViewport(true);
        setClipChildren(false);
        setClipToPadding(false);
        setHorizontalScrollBarEnabled(false);
        int pad = getResources().getDimensionPixelSize(R.dimen.hand_side_padding);
        setPadding(pad, 0, pad, 0);

        addView(llRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return llRow;
    }

    public void setOnCardTapListener(OnCardTapListener listener) {
        this.tapListener = listener;
    }

    public void bind(GameState state, int selectedIndex, int selectedSetIndex) {
        bind(state, selectedIndex, selectedSetIndex, true);
    }

    /**
     * Перерисовать руку по свежему {@code state} и управляющему состоянию.
     *
     * @param selectedIndex    индекс сейчас-выбранной карты (или -1).
     * @param selectedSetIndex выбранный набор взятия для этой карты (см.
     *                         {@link UiState#selectedSet}) — влияет только на
     *                         бейдж выбранной карты.
     * @param canPlay          можно ли вообще сейчас ходить — иначе все карты
     *                         показываются неактивными и без бейджей.
     */
    public void bind(GameState state, int selectedIndex, int selectedSetIndex, boolean canPlay) {
        // Stored before the null check, so taps on old views are rejected once the state becomes
        // null.
        boundState = state;
        this.selectedIndex = selectedIndex;
        this.selectedSetIndex = selectedSetIndex;
        // Old cards are dropped first, so a null state leaves an empty row.
        row.removeAllViews();
        if (state == null) return;

        boolean interactive = canPlay && UiState.isPlayable(state);

        int cardW = dimen(R.dimen.hand_card_width);
        int cardH = dimen(R.dimen.hand_card_height);
        int overlap = dimen(R.dimen.hand_card_overlap);
        float lift = dimen(R.dimen.hand_card_raise);

        int n = state.hand.size();
        int step = cardW - overlap;
        if (n > 1) {
            // Сжимаем шаг, чтобы рука влезла в доступную ширину, но не меньше минимального.
            int availW = availableWidth();
            // Step that makes n cards span availW exactly. For example, availW 1000, cardW 200 and
            // 5 cards give 200. A negative result is lifted to the minimum step below.
            int fitStep = (availW - cardW) / (n - 1);
            step = Math.min(step, Math.max(dimen(R.dimen.hand_card_min_step), fitStep));
        }
        // Overlap is rederived from the final step and never exceeds cardW minus the minimum step,
        // even for a single card.
        overlap = cardW - Math.max(step, dimen(R.dimen.hand_card_min_step));

        for (int i = 0; i < n; i++) {
            final int index = i;
            Card card = state.hand.get(i);
            PlayOption option = state.optionAt(i);
            boolean isSelected = interactive && i == selectedIndex;

            CardView cv = new CardView(getContext());
            cv.setCard(card);
            cv.setLegal(interactive, lift);
            cv.setCardSelected(isSelected);
            // Выбранная карта показывает размер выбранного набора взятия,
            // остальные — максимально возможное взятие.
            int badge = 0;
            if (interactive && option != null && option.hasCapture()) {
                badge = isSelected
                        ? UiState.badgeCount(state, i, selectedSetIndex)
                        : option.maxCaptureCount();
            }
            cv.setBadgeCount(badge);
            cv.setContentDescription(description(card, interactive, badge));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, cardH);
            // The negative margin pulls the next card left over this one. Row width is cardW +
            // (n-1)*step, for example 200 + 4*150 = 800.
            lp.rightMargin = (i == n - 1) ? 0 : -overlap;
            cv.setLayoutParams(lp);
            cv.setOnClickListener(v -> {
                // Проверяем текущее состояние, а не то, что было на момент bind().
                GameState current = boundState;
                if (!UiState.isTappable(current, index)) return;
                if (tapListener != null) tapListener.onCardTap(index, current.hand.get(index));
            });
            row.addView(cv);
        }
    }

    private String description(Card card, boolean isInteractive, int badgeCount) {
        // Outside our turn every card reads as not playable, whatever its option says.
        if (!isInteractive) {
            return getContext().getString(R.string.cd_card_illegal, card.rank, card.suitNameRu());
        }
        if (badgeCount > 0) {
            return getContext().getString(R.string.cd_card_capture,
                    card.rank, card.suitNameRu(), badgeCount);
        }
        return getContext().getString(R.string.cd_card_legal, card.rank, card.suitNameRu());
    }

    private int dimen(int resId) { return getResources().getDimensionPixelSize(resId); }

    private int availableWidth() {
        int pad = dimen(R.dimen.hand_side_padding) * 2;
        int w = getWidth();
        // Measured width minus both side paddings, never negative.
        if (w > 0) return Math.max(0, w - pad);
        // Ещё не измерены — оцениваем по ширине экрана.
        int screen = getResources().getDisplayMetrics().widthPixels;
        int margin = Math.round(16f * getResources().getDisplayMetrics().density);
        // Floored at one card width so this estimate cannot make fitStep negative. For example, a
        // 1080 px screen at density 3 gives 1080 - 48 - both paddings.
        return Math.max(dimen(R.dimen.hand_card_width), screen - margin - pad);
    }

    public int cardCount() { return row.getChildCount(); }
    public View cardAt(int i) { return row.getChildAt(i); }
}
