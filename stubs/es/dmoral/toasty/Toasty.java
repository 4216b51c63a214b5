// Stand-in for the Toasty library, which the registries here don't serve: its error toasts are plain Toasts.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

    public static Toast error(Context context, int message, int duration) {
        return error(context, context.getString(message), duration);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
