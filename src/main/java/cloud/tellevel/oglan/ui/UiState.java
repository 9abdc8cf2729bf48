package cloud.tellevel.oglan.ui;

import cloud.tellevel.oglan.model.GameState;
import cloud.tellevel.oglan.model.PlayOption;

import java.util.Collections;
import java.util.List;

/**
 * Чистые функции, выводящие, что показывать/подсвечивать, из сырого
 * {@link GameState} и двух кусков управляющего UI-состояния —
 * выбранный индекс карты и выбранный индекс набора взятия (см.
 * {@link UiState#selectedSet}).
 *
 * Без Android-зависимостей.
 */
public final class UiState {

    private UiState() {
    }

    /** true только когда сейчас наш ход и от нас ждут хода картой. */
    public static boolean isPlayable(GameState state) {
        return state != null
                && state.isPlaying()
                && GameState.NEED_PLAY.equals(state.need)
                && state.isMyTurn();
    }

    public static boolean isTappable(GameState state, int index) {
        // The bounds check lets callers use hand.get(index) once this returns true.
        return isPlayable(state)
                && index >= 0
                && index < state.hand.size();
    }

    public static PlayOption optionAt(GameState state, int index) {
        return state == null ? null : state.optionAt(index);
    }

    /** Показывать ли действие взятия: карта даёт взятие. */
    public static boolean captureVisible(GameState state, int index) {
        if (!isTappable(state, index)) return false;
        PlayOption option = state.optionAt(index);
        return option != null && option.hasCapture();
    }

    /** Показывать ли действие хода без взятия: карта ходится, но ничего не берёт. */
    public static boolean putVisible(GameState state, int index) {
        // For a tappable card exactly one of captureVisible and putVisible holds; otherwise both
        // are false.
        return isTappable(state, index) && !captureVisible(state, index);
    }

    /** Показывать ли кнопку переключения наборов — только когда их больше одного. */
    public static boolean otherSetVisible(GameState state, int index) {
        if (!captureVisible(state, index)) return false;
        PlayOption option = state.optionAt(index);
        return option != null && option.sets.size() > 1;
    }

    /**
     * Выбранный набор взятия как список индексов карт стола; пустой, если
     * наборов нет. {@code setIndex} зажимается в границы {@code option.sets}.
     */
    public static List<Integer> selectedSet(GameState state, int index, int setIndex) {
        PlayOption option = optionAt(state, index);
        if (option == null || option.sets.isEmpty()) {
            return Collections.emptyList();
        }
        // For example, with 3 sets setIndex 5 gives 2 and -1 gives 0. Whose turn it is does not
        // matter here.
        int clamped = Math.max(0, Math.min(setIndex, option.sets.size() - 1));
        return option.sets.get(clamped);
    }

    /**
     * Следующий индекс набора (циклически); 0, если наборов меньше двух.
     */
    public static int nextSetIndex(GameState state, int index, int currentSetIndex) {
        PlayOption option = optionAt(state, index);
        if (option == null || option.sets.size() < 2) return 0;
        // A negative current index counts as 0: with 3 sets, -1 gives 1 and 2 wraps to 0.
        return (Math.max(0, currentSetIndex) + 1) % option.sets.size();
    }

    /** Число карт стола в выбранном наборе взятия (0, если взятия нет). */
    public static int badgeCount(GameState state, int index, int setIndex) {
        // No badge is shown outside our move or for an index outside the hand.
        if (!isTappable(state, index)) return 0;
        PlayOption option = state.optionAt(index);
        if (option == null || !option.hasCapture()) return 0;
        return selectedSet(state, index, setIndex).size();
    }

    /** Подсветить ли карту стола как часть выбранного набора. */
    public static boolean isGroundHighlighted(GameState state, int index,
                                              int setIndex, int groundIndex) {
        // Unlike badgeCount, this does not check whose turn it is; it only needs an option with
        // sets.
        return selectedSet(state, index, setIndex).contains(groundIndex);
    }
}
