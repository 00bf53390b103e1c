package com.evvetix.VLite;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PresetList implements Serializable {

    /**
     * A single shared list for the whole process, as EndpointList keeps the endpoints.
     */
    private static final List<Preset> presetList = new ArrayList<>();

    private PresetList() {}

    public static List<Preset> getInstance() {
        // The live shared list, not a copy. Anything added or removed through it is seen
        // everywhere.
        return presetList;
    }

    public static void deletePreset(Preset preset) {
        // Preset does not override equals, so this removes that very object only.
        presetList.remove(preset);
    }

    /**
     * Replaces the list's contents with the presets that PresetService.saveAllPresets wrote.
     */
    public static void loadAllPresets(String filename) throws IOException {
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(filename))) {
            List<Preset> loaded = (List<Preset>) objectInputStream.readObject();
            // Cleared only after the whole file has been read. If reading fails, the current
            // presets stay.
            presetList.clear();
            presetList.addAll(loaded);
        } catch (ClassNotFoundException ex) {
            // A class that cannot be found means the file holds some other kind of object.
            throw new IOException("Not a presets file: " + filename, ex);
        }
    }
}
