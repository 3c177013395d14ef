/*
 * Edits the key-to-action mapping held in a Keys object and rebuilds the whole on-screen list
 * after every change. Each action gets a title, one button per mapped code and an Add button, and
 * button tags tell onClick which kind was pressed. Add sets pendingAction. Key presses are then
 * caught in onKeyDown, onKeyLongPress and onKeyUp and handed to assign, which moves the code and
 * saves.
 */
package net.alrofen.remote_shutter_camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Key mapping: shows the keys of each camera action; a key button removes that key, Add waits
 * for a key press (a long press adds the code plus Keys.LONG_PRESS_MASK), Reset restores the
 * defaults. Every change is saved at once.
 */
public class ButtonSettingsActivity extends Activity implements View.OnClickListener {
    /**
     * Indexed by action number in the same order as lists(), so ACTION_NAMES[i] titles lists()[i].
     */
    public static final int[] ACTION_NAMES = { R.string.action_shutter, R.string.action_focus,
            R.string.action_switch_camera, R.string.action_zoom_in, R.string.action_zoom_out };

    public Keys keys;
    public LinearLayout actionList;
    public TextView hintView;
    /**
     * ACTION_UNKNOWN means no Add is waiting; any other value is the index of the action that gets
     * the next key.
     */
    public int pendingAction = Keys.ACTION_UNKNOWN;
    /**
     * Set by a long press so the key-up that ends it isn't also taken as a short press.
     */
    public boolean longPressed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_button_settings);
        actionList = (LinearLayout) findViewById(R.id.action_list);
        hintView = (TextView) findViewById(R.id.hint);
        keys = Keys.load(this);
        showKeys();
    }

    /**
     * The lists of the actions, in the order of the Keys.ACTION_ constants.
     */
    public final List<Integer>[] lists() {
        // A new array on each call, but it holds the Keys object's own lists, so changes made
        // through it edit keys directly.
        return new List[] { keys.shutter, keys.focus, keys.switchCamera, keys.zoomIn, keys.zoomOut };
    }

    public final void showKeys() {
        actionList.removeAllViews();
        List<Integer>[] lists = lists();
        for (int action = 0; action < lists.length; action++) {
            TextView title = new TextView(this);
            title.setText(ACTION_NAMES[action]);
            actionList.addView(title);
            for (int code : lists[action]) {
                Button keyButton = new Button(this);
                keyButton.setText(Keys.keyName(code));
                // The tag carries action and code as an int[], while Add buttons carry the action
                // as an Integer, and onClick tells them apart by type.
                keyButton.setTag(new int[] { action, code });
                keyButton.setOnClickListener(this);
                actionList.addView(keyButton);
            }
            Button addButton = new Button(this);
            addButton.setText(R.string.add_key);
            addButton.setTag(action);
            addButton.setOnClickListener(this);
            actionList.addView(addButton);
        }
    }

    /**
     * A key button removes its key; an Add button waits for the next key press.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof int[]) {
            int[] key = (int[]) v.getTag();
            // Integer.valueOf makes this remove(Object); a plain int would remove by index.
            lists()[key[0]].remove(Integer.valueOf(key[1]));
            save();
        } else {
            pendingAction = (Integer) v.getTag();
            hintView.setText(getString(R.string.press_key, getString(ACTION_NAMES[pendingAction])));
        }
    }

    public void clickReset(View v) {
        keys = Keys.loadDefault();
        save();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (pendingAction != Keys.ACTION_UNKNOWN && keyCode != KeyEvent.KEYCODE_BACK) {
            // startTracking is what makes the platform call onKeyLongPress if the key is held;
            // Back is left alone so it still leaves the screen.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        longPressed = true;
        // Holding VOLUME_UP, for example, stores KEYCODE_VOLUME_UP + LONG_PRESS_MASK.
        assign(keyCode + Keys.LONG_PRESS_MASK);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (longPressed) {
            longPressed = false;
            return true;
        }
        if (pendingAction != Keys.ACTION_UNKNOWN && keyCode != KeyEvent.KEYCODE_BACK) {
            assign(keyCode);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Moves the code to the pending action; a code stands in one action at a time.
     */
    public final void assign(int code) {
        if (pendingAction == Keys.ACTION_UNKNOWN) {
            return;
        }
        // Removing the code from every list, the target included, keeps it in one action and never
        // twice in the same one.
        for (List<Integer> list : lists()) {
            list.remove(Integer.valueOf(code));
        }
        lists()[pendingAction].add(code);
        pendingAction = Keys.ACTION_UNKNOWN;
        hintView.setText("");
        save();
    }

    public final void save() {
        // Keys.save reports success as a boolean; the list is rebuilt either way and shows the
        // in-memory mapping.
        Toast.makeText(this, Keys.save(this, keys) ? R.string.saved : R.string.save_error, Toast.LENGTH_SHORT).show();
        showKeys();
    }
}
