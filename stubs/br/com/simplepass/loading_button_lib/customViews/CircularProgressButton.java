// Stand-in for the loading-button library's CircularProgressButton (not served): a plain button
// that shows a waiting text while its work runs, with the members the app calls.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class CircularProgressButton extends AppCompatButton {

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    private CharSequence idleText;
    private boolean animating;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Disables the button and shows "..." until the animation is reverted. */
    public void startAnimation() {
        if (!animating) {
            idleText = getText();
        }
        animating = true;
        setEnabled(false);
        setText("...");
    }

    public void stopAnimation() {
        animating = false;
    }

    public void revertAnimation() {
        revertAnimation(null);
    }

    /** Restores the button as it was before startAnimation, then calls the listener. */
    public void revertAnimation(OnAnimationEndListener listener) {
        animating = false;
        if (idleText != null) {
            setText(idleText);
        }
        setEnabled(true);
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }
}
