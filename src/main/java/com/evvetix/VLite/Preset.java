package com.evvetix.VLite;

import java.io.Serializable;
import java.util.Optional;

/**
 * A routing preset: an index, which names its file, and a name shown to the user.
 */
public class Preset implements Serializable {

    /**
     * Fixed for the preset's life and used as its key. Lookups compare with equals, so "7" and
     * "07" are different presets.
     */
    private final String index;
    private String name;

    private Preset(String index, String name) {
        this.index = index;
        this.name = name;
    }

    /**
     * An existing preset is returned as it is. The name passed here is then ignored, not applied.
     */
    public static Preset createOrGetPreset(String index, String name) {
        Preset preset = getPresetByIndex(index);
        if (preset == null) {
            preset = new Preset(index, name);
            PresetList.getInstance().add(preset);
        }
        return preset;
    }

    /**
     * Returns null when no preset has this index.
     */
    public static Preset getPresetByIndex(String index) {
        // Exact, case-sensitive match. The first preset with the index wins.
        Optional<Preset> match = PresetList.getInstance().stream()
                .filter(p -> p.getIndex().equals(index))
                .findFirst();
        return match.orElse(null);
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
