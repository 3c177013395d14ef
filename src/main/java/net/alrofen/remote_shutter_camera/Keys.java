/*
 * Maps hardware key codes to camera actions and keeps that mapping in shared preferences. Each
 * action owns a list of codes, and a long press is stored as the key code plus LONG_PRESS_MASK, so
 * one list can hold both short and long presses. action() searches the lists in a fixed order.
 * save() writes the whole object as JSON, and load() reads it back or falls back to loadDefault()
 * when nothing is stored. keyName() turns any code, plain or long-press, into a label for display.
 */
package net.alrofen.remote_shutter_camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class Keys {
    private static final String NAME = "keys";

    /**
     * Returned by action() when no list contains the code.
     */
    public static final int ACTION_UNKNOWN = -1;
    public static final int ACTION_SHUTTER = 0;
    public static final int ACTION_FOCUS = 1;
    public static final int ACTION_SWITCH_CAMERA = 2;
    public static final int ACTION_ZOOM_IN = 3;
    public static final int ACTION_ZOOM_OUT = 4;

    /**
     * Offset added to a key code to mark a long press: KEYCODE_VOLUME_UP (24) plus 1000 gives
     * 1024. Plain and long-press codes stay apart only while plain key codes are below 1000.
     */
    public static final int LONG_PRESS_MASK = 1000;

    /**
     * Gson stores these five lists by field name, so renaming a field changes the saved JSON, and
     * earlier saved data will no longer fill that field.
     */
    public List<Integer> shutter;
    public List<Integer> focus;
    public List<Integer> switchCamera;
    public List<Integer> zoomIn;
    public List<Integer> zoomOut;

    public Keys() {
        shutter = new ArrayList<>();
        focus = new ArrayList<>();
        switchCamera = new ArrayList<>();
        zoomIn = new ArrayList<>();
        zoomOut = new ArrayList<>();
    }

    /**
     * Checks the lists in the order shutter, focus, switch camera, zoom in, zoom out and returns
     * the first match. A code placed in two lists therefore resolves to the earlier one. A long
     * press has to be passed in already offset by LONG_PRESS_MASK.
     */
    public int action(int keyCode) {
        if (shutter.contains(keyCode)) {
            return ACTION_SHUTTER;
        }

        if (focus.contains(keyCode)) {
            return ACTION_FOCUS;
        }

        if (switchCamera.contains(keyCode)) {
            return ACTION_SWITCH_CAMERA;
        }

        if (zoomIn.contains(keyCode)) {
            return ACTION_ZOOM_IN;
        }

        if (zoomOut.contains(keyCode)) {
            return ACTION_ZOOM_OUT;
        }

        return ACTION_UNKNOWN;
    }

    /**
     * Returns false for a null mapping without touching storage; otherwise the result is whether
     * the preference write succeeded.
     */
    public static boolean save(Context context, Keys keys) {
        if (keys == null) {
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder().create();

        StringWriter out = new StringWriter();
        try {
            gson.toJson(keys, Keys.class, gson.newJsonWriter(out));
        } catch (IOException e) {
            // The IOException is rethrown as Gson's unchecked JsonIOException, so callers see no
            // checked exception.
            throw new JsonIOException(e);
        }
        String data = out.toString();

        // commit() writes synchronously and reports success, which becomes save()'s return value.
        return sp.edit().putString("data", data).commit();
    }

    public static Keys load(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String data = sp.getString("data", null);
        // Both a missing entry and an empty string fall back to the built-in defaults.
        if (TextUtils.isEmpty(data)) {
            return loadDefault();
        } else {
            Gson gson = new GsonBuilder().create();
            // A malformed stored string makes fromJson throw instead of falling back to the
            // defaults.
            return gson.fromJson(data, Keys.class);
        }
    }

    /**
     * Codes outside the known set get the label "KEY:" plus the number, so every int yields some
     * label.
     */
    public static String keyName(int keyCode) {
        String name;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                name = "CAMERA";
                break;

            case KeyEvent.KEYCODE_FOCUS:
                name = "FOCUS";
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                name = "VOLUME_UP";
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                name = "VOLUME_DOWN";
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                name = "MEDIA_PLAY";
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                name = "MEDIA_PAUSE";
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                name = "MEDIA_STOP";
                break;

            case KeyEvent.KEYCODE_MEDIA_CLOSE:
                name = "MEDIA_CLOSE";
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                name = "MEDIA_NEXT";
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                name = "MEDIA_PREVIOUS";
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                name = "HEADSETHOOK";
                break;

            // These sums are compile-time constants, so they are valid case labels. For example,
            // 1024 yields "LONG_PRESS_VOLUME_UP".
            case KeyEvent.KEYCODE_CAMERA + LONG_PRESS_MASK:
                name = "LONG_PRESS_CAMERA";
                break;

            case KeyEvent.KEYCODE_FOCUS + LONG_PRESS_MASK:
                name = "LONG_PRESS_FOCUS";
                break;

            case KeyEvent.KEYCODE_VOLUME_UP + LONG_PRESS_MASK:
                name = "LONG_PRESS_VOLUME_UP";
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN + LONG_PRESS_MASK:
                name = "LONG_PRESS_VOLUME_DOWN";
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY + LONG_PRESS_MASK:
                name = "LONG_PRESS_MEDIA_PLAY";
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE + LONG_PRESS_MASK:
                name = "LONG_PRESS_MEDIA_PAUSE";
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP + LONG_PRESS_MASK:
                name = "LONG_PRESS_MEDIA_STOP";
                break;

            case KeyEvent.KEYCODE_MEDIA_CLOSE + LONG_PRESS_MASK:
                name = "LONG_PRESS_MEDIA_CLOSE";
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT + LONG_PRESS_MASK:
                name = "LONG_PRESS_MEDIA_NEXT";
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS + LONG_PRESS_MASK:
                name = "LONG_PRESS_MEDIA_PREVIOUS";
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK + LONG_PRESS_MASK:
                name = "LONG_PRESS_HEADSETHOOK";
                break;

            default:
                name = "KEY:" + keyCode;
                break;
        }

        return name;
    }

    /**
     * Short presses of volume, headset and media keys fire the shutter. Long presses of the same
     * keys, except MEDIA_PLAY, trigger focus. Switch-camera and zoom start empty.
     */
    public static Keys loadDefault() {
        Keys keys = new Keys();

        keys.shutter.add(KeyEvent.KEYCODE_VOLUME_UP);
        keys.shutter.add(KeyEvent.KEYCODE_VOLUME_DOWN);
        keys.shutter.add(KeyEvent.KEYCODE_HEADSETHOOK);
        keys.shutter.add(KeyEvent.KEYCODE_MEDIA_NEXT);
        keys.shutter.add(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        keys.shutter.add(KeyEvent.KEYCODE_MEDIA_PLAY);
        // These two raw codes have no named case, so keyName shows them as "KEY:500" and
        // "KEY:501".
        keys.shutter.add(500);
        keys.shutter.add(501);

        keys.focus.add(KeyEvent.KEYCODE_VOLUME_UP + LONG_PRESS_MASK);
        keys.focus.add(KeyEvent.KEYCODE_VOLUME_DOWN + LONG_PRESS_MASK);
        keys.focus.add(KeyEvent.KEYCODE_HEADSETHOOK + LONG_PRESS_MASK);
        keys.focus.add(KeyEvent.KEYCODE_MEDIA_NEXT + LONG_PRESS_MASK);
        keys.focus.add(KeyEvent.KEYCODE_MEDIA_PREVIOUS + LONG_PRESS_MASK);

        return keys;
    }
}
