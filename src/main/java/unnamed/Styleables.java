package unnamed;

import com.xming.xmfly.R;

/**
 * Attribute sets of custom views. RemoteButton holds KeyCodeButton's key_code (index 0).
 */
public final class Styleables {
    public static final int[] RemoteButton = R.styleable.RemoteButton;
}
