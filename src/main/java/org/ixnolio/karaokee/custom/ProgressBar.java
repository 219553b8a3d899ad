/*
 * Non-cancelable, indeterminate progress dialog that swaps in its own layout when shown and shows
 * its message in that layout's text view. The message is cached in a field so text set before
 * show() appears once the layout exists.
 */
package org.ixnolio.karaokee.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import org.ixnolio.karaokee.R;

public class ProgressBar extends ProgressDialog {

    private String text;
    private TextView message;

    public ProgressBar(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setIndeterminate(true);
    }

    public void show() {
        super.show();
        // The custom layout is installed after super.show(), so the text view can only be looked
        // up after this call.
        setContentView(R.layout.progress_bar_layout);
        message = (TextView) this.findViewById(R.id.text);
        message.setText(text == null ? "" : text);
    }

    /**
     * Text is kept so show() can apply it later; null clears it.
     */
    public void setMessage(CharSequence text) {
        this.text = text == null ? null : text.toString();
        // message stays null until the first show(), so before that only the cached text is
        // updated.
        if (message != null) message.setText(text == null ? "" : text.toString());
        super.setMessage(text);
    }
}
