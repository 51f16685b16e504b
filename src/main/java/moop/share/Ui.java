/*
 * Holds a dark colour palette and static helpers that build Android views in code, converting
 * every dp radius, padding and margin to pixels through dp. The helpers build on each other: card
 * and tile wrap col or row with a rounded drawable from round or pressable, and button pairs
 * pressable with a label colour chosen from the palette.
 */
package moop.share;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Theme + tiny layout builders. */
final class Ui {
    private Ui() {}

    /**
     * Colours are packed ARGB with full alpha, and button compares its argument to BLUE and GREEN
     * by value to pick its label colour.
     */
    static final int BG = 0xFF0B0E14, CARD = 0xFF161B26, CARD2 = 0xFF1F2636,
            TXT = 0xFFF2F4F8, DIM = 0xFF8B94A7, GREEN = 0xFF3DDC84,
            BLUE = 0xFF4C8DFF, BAD = 0xFFFF6B6B, WARN = 0xFFFFC857;

    /**
     * applyDimension scales by screen density and returns a float, and the cast truncates it, so
     * 14 at density 2.75 gives 38.5 and then 38 pixels.
     */
    static int dp(Context c, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }

    static GradientDrawable round(Context c, int color, int radDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radDp));
        return d;
    }

    /** Rounded background that lightens when pressed and gets a green border when focused. */
    static StateListDrawable pressable(Context c, int color, int radDp) {
        // StateListDrawable uses the first entry whose states match, so a view that is both
        // focused and pressed shows the green border; the empty state set matches anything and
        // must stay last.
        StateListDrawable s = new StateListDrawable();
        GradientDrawable f = round(c, lighten(color), radDp);
        f.setStroke(dp(c, 2), GREEN);
        s.addState(new int[]{android.R.attr.state_focused}, f);
        s.addState(new int[]{android.R.attr.state_pressed}, round(c, lighten(color), radDp));
        s.addState(new int[]{}, round(c, color, radDp));
        return s;
    }

    static int lighten(int color) {
        // Each channel gains 28 and is capped at 255, so CARD 0xFF161B26 becomes 0xFF323742; the
        // input alpha is ignored and the result is always opaque.
        int r = Math.min(255, ((color >> 16) & 0xFF) + 28);
        int g = Math.min(255, ((color >> 8) & 0xFF) + 28);
        int b = Math.min(255, (color & 0xFF) + 28);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout card(Context c) {
        LinearLayout l = col(c);
        l.setBackground(round(c, CARD, 18));
        int p = dp(c, 14);
        l.setPadding(p, p, p, p);
        return l;
    }

    static TextView text(Context c, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        return t;
    }

    static Button button(Context c, String label, int color, View.OnClickListener l) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(15);
        // Only an exact BLUE or GREEN fill gets the dark label; every other colour, even a light
        // one, gets TXT.
        b.setTextColor(color == BLUE || color == GREEN ? 0xFF06101F : TXT);
        b.setBackground(pressable(c, color, 14));
        b.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        // TextView and View each keep their own minimum height, so both are set to 44dp.
        b.setMinHeight(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        b.setFocusable(true);
        b.setOnClickListener(l);
        return b;
    }

    static LinearLayout tile(Context c, int bg) {
        LinearLayout l = row(c);
        l.setBackground(pressable(c, bg, 14));
        int p = dp(c, 12);
        l.setPadding(p, p, p, p);
        // Focusable and clickable let the row take key focus and clicks, which also trigger the
        // focused and pressed backgrounds.
        l.setFocusable(true);
        l.setClickable(true);
        return l;
    }

    static LinearLayout.LayoutParams lp(Context c, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(c, topDp);
        return p;
    }

    static LinearLayout.LayoutParams weight(Context c, int sideDp) {
        // Zero width with weight 1 makes a horizontal LinearLayout split its free width evenly
        // among children that use these params.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(dp(c, sideDp), 0, dp(c, sideDp), 0);
        return p;
    }
}
