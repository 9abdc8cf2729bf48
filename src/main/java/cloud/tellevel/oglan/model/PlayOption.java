package cloud.tellevel.oglan.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Legal play for a single card in hand.
 *
 * <p>{@link #sets} is a list of possible capture combos; each inner list
 * holds integer indices sent by the server.
 */
public final class PlayOption {

    public final Card card;
    public final List<List<Integer>> sets;

    public PlayOption(Card card, List<List<Integer>> sets) {
        this.card = card;
        List<List<Integer>> copy = new ArrayList<>();
        if (sets != null) {
            // Defensive deep-copy; null inner lists are skipped and the
            // whole structure is made unmodifiable.
            for (List<Integer> set : sets) {
                if (set == null) continue;
                // Each inner list is copied, so later changes to the caller's lists don't show
                // here.
                copy.add(Collections.unmodifiableList(new ArrayList<>(set)));
            }
        }
        this.sets = Collections.unmodifiableList(copy);
    }

    public boolean hasCapture() {
        return !sets.isEmpty();
    }

    /** First available set, or an empty list if there is none. */
    public List<Integer> firstSet() {
        // The empty list is immutable, like the stored sets.
        return sets.isEmpty() ? Collections.emptyList() : sets.get(0);
    }

    public int maxCaptureCount() {
        int max = 0;
        // Gives 0 when there are no capture sets.
        for (List<Integer> set : sets) max = Math.max(max, set.size());
        return max;
    }
}
