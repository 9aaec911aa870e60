package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Stand-in for appcompat's image button under the obfuscated name the code was built against (no
 * registry serves it; appcompat's own class needs appcompat's resources). It is the platform's
 * ImageButton.
 */
public class j extends ImageButton {

    public j(Context context) {
        super(context);
    }

    public j(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
