/*
 * Turns hardware key events into small hint views for the overlay: each of HOME, BACK, MENU and
 * APP_SWITCH gets an icon and a label, and any other key code gives null so the event is rejected.
 * An accepted key inflates one key_hint layout. In it the icon is shown and the text hidden when
 * the icon id is non-zero; otherwise the label is shown when non-empty.
 */
package com.galsario.streamer.overlay;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsario.streamer.internal.R;

public class KeyHintFactory implements KeyHintProvider {
    private final Context context;

    public KeyHintFactory(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    // create KeyHint from KeyEvent
    // return null to reject this keyEvent
    @Override
    public View createHintView(KeyEvent event) {

        // Defaults that mean "no icon" and "no label"; only the switch below fills them.
        String text = null;
        int icon = 0;

        int code = event.getKeyCode();

        switch (code) {
            case KeyEvent.KEYCODE_HOME:
                icon = R.drawable.ic_key_home;
                text = "HOME";
                break;

            case KeyEvent.KEYCODE_BACK:
                icon = R.drawable.ic_key_back;
                text = "BACK";
                break;

            case KeyEvent.KEYCODE_MENU:
                icon = R.drawable.ic_key_menu;
                text = "MENU";
                break;
            case KeyEvent.KEYCODE_APP_SWITCH:
                icon = R.drawable.ic_key_switch;
                text = "SWITCH";
                break;
            default:
                // Returning null here is how a key is rejected, so adding a hint means adding a
                // case above.
                return null;
        }

        // Inflated with no parent, so layout parameters from the layout's root are not applied;
        // the caller attaches the view itself.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.key_hint, null);
        TextView T = (TextView) view.findViewById(R.id.hint_text);
        ImageView I = (ImageView) view.findViewById(R.id.hint_icon);
        // The icon wins when both are set, so the label is only used when the icon id is 0.
        if (icon != 0) {
            I.setImageResource(icon);
            I.setVisibility(View.VISIBLE);
            T.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(text)) {
            T.setText(text);
            T.setVisibility(View.VISIBLE);
            I.setVisibility(View.GONE);
        }

        return view;
    }
}
