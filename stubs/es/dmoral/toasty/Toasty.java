// Small stand-in for the Toasty library, written from the project's calls: coloured text toasts
// (no icons) styled by Toasty.Config. Only info and error toasts exist, so the success and warning colours are not kept.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    private static int errorColor = Color.parseColor("#D50000");
    private static int infoColor = Color.parseColor("#3F51B5");
    private static int textColor = Color.WHITE;
    private static Typeface typeface = Typeface.DEFAULT;
    private static int textSize = 16;

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return custom(context, message, infoColor, duration);
    }

    public static Toast error(Context context, CharSequence message) {
        return custom(context, message, errorColor, Toast.LENGTH_SHORT);
    }

    private static Toast custom(Context context, CharSequence message, int color, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        // The library tints a nine-patch frame image; this stub draws a rounded shape in the
        // colour instead.
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(24 * density);
        view.setBackground(background);
        int padding = (int) (12 * density);
        view.setPadding(padding * 2, padding, padding * 2, padding);
        view.setGravity(Gravity.CENTER);
        view.setText(message);
        view.setTextColor(textColor);
        view.setTypeface(typeface);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        toast.setView(view);
        return toast;
    }

    /**
     * Collects style settings; apply() makes them the style of later toasts.
     */
    public static class Config {
        private int errorColor = Toasty.errorColor;
        private int infoColor = Toasty.infoColor;
        private int textColor = Toasty.textColor;
        private Typeface typeface = Toasty.typeface;
        private int textSize = Toasty.textSize;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        public Config setErrorColor(int errorColor) {
            this.errorColor = errorColor;
            return this;
        }

        public Config setInfoColor(int infoColor) {
            this.infoColor = infoColor;
            return this;
        }

        public Config setSuccessColor(int successColor) {
            return this;
        }

        public Config setWarningColor(int warningColor) {
            return this;
        }

        public Config setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /**
         * This stand-in draws no icons to tint.
         */
        public Config tintIcon(boolean tintIcon) {
            return this;
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /**
         * Text size in sp.
         */
        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        public void apply() {
            Toasty.errorColor = errorColor;
            Toasty.infoColor = infoColor;
            Toasty.textColor = textColor;
            Toasty.typeface = typeface;
            Toasty.textSize = textSize;
        }
    }
}
