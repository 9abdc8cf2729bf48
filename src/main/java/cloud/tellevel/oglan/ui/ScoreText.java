/*
 * Builds the display strings for scores and round results by formatting string resources with
 * numbers and flags read from GameState or RoundSummary. Every method is static and keeps no
 * state. A null state falls back to totals of 0, a target of 21 and round 1, so a screen can
 * render its labels before any state has arrived. summaryLines produces the six end-of-round
 * lines, and yesNo turns the has2c and has10d flags into localized text.
 */
package cloud.tellevel.oglan.ui;

import android.content.Context;

import cloud.tellevel.oglan.R;
import cloud.tellevel.oglan.model.GameState;
import cloud.tellevel.oglan.model.PlayerInfo;
import cloud.tellevel.oglan.model.RoundSummary;

/**
 * Строки для счёта и итогов круга — чистая сборка из
 * {@link GameState}/{@link RoundSummary}, чтобы все экраны
 * показывали одно и то же одной и той же формулировкой.
 */
public final class ScoreText {

    /**
     * The private constructor keeps the class static-only.
     */
    private ScoreText() {
    }

    /** Общий счёт и цель игры. */
    public static String scoreLine(Context context, GameState state) {
        // Either player record may come back null, and a missing player then counts as a total of
        // 0.
        PlayerInfo me = state == null ? null : state.me();
        PlayerInfo opponent = state == null ? null : state.opponent();
        int myTotal = me == null ? 0 : me.total;
        int opponentTotal = opponent == null ? 0 : opponent.total;
        // With no state, 21 is shown as the target.
        int target = state == null ? 21 : state.target;
        return context.getString(R.string.score_line, myTotal, opponentTotal, target);
    }

    /** Общий счёт и цель игры для итогов игры. */
    public static String endScoreLine(Context context, GameState state) {
        // Uses the same fallbacks as scoreLine but formats them with the end_score_line resource.
        PlayerInfo me = state == null ? null : state.me();
        PlayerInfo opponent = state == null ? null : state.opponent();
        int myTotal = me == null ? 0 : me.total;
        int opponentTotal = opponent == null ? 0 : opponent.total;
        int target = state == null ? 21 : state.target;
        return context.getString(R.string.end_score_line, myTotal, opponentTotal, target);
    }

    public static String roundLabel(Context context, GameState state) {
        // With no state, the label shows round 1.
        int roundNumber = state == null ? 1 : state.roundNumber;
        return context.getString(R.string.round_number, roundNumber);
    }

    /** Размеры стопок взятых карт: моей и соперника. */
    public static String pileLine(Context context, GameState state) {
        // Pile sizes are read straight from the state and are 0 when there is no state.
        int myPile = state == null ? 0 : state.myPile;
        int oppPile = state == null ? 0 : state.oppPile;
        return context.getString(R.string.pile_line, myPile, oppPile);
    }

    /** Очки текущего круга (см. {@code roundPoints}). */
    public static String roundPointsLine(Context context, GameState state) {
        // Reuses the round_points_line resource that also opens summaryLines, so the in-round and
        // end-of-round points read alike.
        PlayerInfo me = state == null ? null : state.me();
        PlayerInfo opponent = state == null ? null : state.opponent();
        int myPoints = me == null ? 0 : me.roundPoints;
        int oppPoints = opponent == null ? 0 : opponent.roundPoints;
        return context.getString(R.string.round_points_line, myPoints, oppPoints);
    }

    public static String summaryTitle(Context context, GameState state) {
        // The title shows the round number, which is 1 when there is no state.
        int roundNumber = state == null ? 1 : state.roundNumber;
        return context.getString(R.string.round_end_title, roundNumber);
    }

    /** 6 строк итогов круга, каждая — значение моё и соперника. */
    public static String[] summaryLines(Context context, RoundSummary s) {
        // A null summary gives an empty array rather than null, so callers that loop over the
        // lines simply show nothing.
        if (s == null) return new String[0];
        return new String[]{
                context.getString(R.string.round_points_line, s.pointsYou, s.pointsOpponent),
                context.getString(R.string.round_cards_line, s.cardsYou, s.cardsOpponent),
                context.getString(R.string.round_clubs_line, s.clubsYou, s.clubsOpponent),
                context.getString(R.string.round_has2c_line,
                        yesNo(context, s.has2cYou), yesNo(context, s.has2cOpponent)),
                context.getString(R.string.round_has10d_line,
                        yesNo(context, s.has10dYou), yesNo(context, s.has10dOpponent)),
                context.getString(R.string.round_totals_line, s.totalsYou, s.totalsOpponent),
        };
    }

    /** "Да"/"Нет" из ресурсов. */
    public static String yesNo(Context context, boolean value) {
        return context.getString(value ? R.string.yes : R.string.no);
    }
}
