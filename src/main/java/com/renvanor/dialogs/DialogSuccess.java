package com.renvanor.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * An alert dialog with a title, a message, an OK button and, as its icon, the picture named by
 * image in the app's assets.
 */
public class DialogSuccess {
    private final Context context;
    private final String image;
    private AlertDialog dialog;

    public DialogSuccess(Context context, String image) {
        this.context = context;
        this.image = image;
    }

    public void create(String title, String message) {
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setIcon(loadImage()).setPositiveButton(android.R.string.ok, null).show();
    }

    private Drawable loadImage() {
        try (InputStream in = context.getAssets().open(image)) {
            return Drawable.createFromStream(in, image);
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        if (dialog != null)
            dialog.dismiss();
    }
}
