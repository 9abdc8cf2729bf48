/*
 * Picks the main status hint from GameState by testing states in a fixed priority: a null state
 * means connecting, then game end, round end, waiting, and finally whose turn it is. Game end is
 * tested before round end, so a state reporting both shows the final result. endText maps the
 * outcome to win, lose or draw text.
 */
package cloud.tellevel.oglan.ui;

import android.content.Context;

import cloud.tellevel.oglan.R;
import cloud.tellevel.oglan.model.GameState;

/**
 * Главная строка-подсказка о состоянии игры (подключение, чей ход,
 * конец круга или игры). Чистая функция от {@link GameState}.
 */
public final class StatusText {

    private StatusText() {
    }

    public static String main(Context context, GameState state) {
        if (state == null) return context.getString(R.string.status_connecting);
        if (state.isGameEnd()) return endText(context, state);
        if (state.isRoundEnd()) {
            return context.getString(R.string.status_round_end, state.roundNumber);
        }
        if (state.isWaiting()) return context.getString(R.string.status_waiting);
        // Your-turn text appears only while playing and the need is NEED_PLAY, depending on
        // isMyTurn.
        if (state.isPlaying() && GameState.NEED_PLAY.equals(state.need)) {
            return state.isMyTurn()
                    ? context.getString(R.string.status_your_turn)
                    : context.getString(R.string.status_opponent_turn);
        }
        // Any other state, such as playing with a different need, falls through to the
        // opponent-turn text.
        return context.getString(R.string.status_opponent_turn);
    }

    public static String endText(Context context, GameState state) {
        // A null state, or one that is neither winner nor loser, yields the draw text.
        if (state != null && state.isWinner()) return context.getString(R.string.status_win);
        if (state != null && state.isLoser()) return context.getString(R.string.status_lose);
        return context.getString(R.string.status_draw);
    }
}
