package fr.beldelin.wear.watch.frameworkmobile.preset;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The presets card's content: a button per preset of the face; a tap applies each of its settings
 * as if its picker had been changed.
 */
public abstract class AbstractPresetFragment extends Fragment {
    private final Map<String, String> mPresets = new LinkedHashMap<>();

    /** Adds the face's presets with {@link #addDefaultPreset}. */
    protected abstract void fillDefault();

    /** A preset: its name and its settings as "KEY=value;KEY=value;...". */
    protected void addDefaultPreset(String name, String values) {
        mPresets.put(name, values);
    }

    /** The settings of "KEY=value;..." in order, an Integer where the value parses as one, else a String. */
    public static Map<String, Object> parse(String values) {
        Map<String, Object> settings = new LinkedHashMap<>();
        for (String pair : values.split(";")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String value = pair.substring(equals + 1);
            try {
                settings.put(pair.substring(0, equals), Integer.parseInt(value));
            } catch (NumberFormatException e) {
                settings.put(pair.substring(0, equals), value);
            }
        }
        return settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPresets.clear();
        fillDefault();
        AbstractWatchFaceCompanionConfigActivity activity = (AbstractWatchFaceCompanionConfigActivity) getActivity();
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Map.Entry<String, String> preset : mPresets.entrySet()) {
            Button button = new Button(activity);
            button.setText(preset.getKey());
            button.setTag(preset.getKey());
            button.setOnClickListener(v -> activity.applyPreset(parse(preset.getValue())));
            activity.registerPremiumView(button);
            list.addView(button);
        }
        return list;
    }
}
