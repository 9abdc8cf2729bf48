package cloud.tellevel.oglan.util;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class Ui {
  private Ui() {}

  /** Pads the view by the system bars' insets, on top of the padding its layout gives it. */
  public static void applySystemBarInsets(View view) {
    int left = view.getPaddingLeft();
    int top = view.getPaddingTop();
    int right = view.getPaddingRight();
    int bottom = view.getPaddingBottom();
    ViewCompat.setOnApplyWindowInsetsListener(
        view,
        (v, insets) -> {
          Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
          v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
          return insets;
        });
  }
}
