package com.renvanor.dialogs;

import android.content.Context;

/**
 * The same dialog as DialogSuccess; the picture that it is given tells the two apart.
 */
public class DialogError extends DialogSuccess {

    public DialogError(Context context, String image) {
        super(context, image);
    }
}
