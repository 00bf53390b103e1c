/*
 * Stores and recalls routing presets as serialized Java objects under a Presets directory relative
 * to the working directory. Each preset has its own file, named prefix_index, which holds the
 * whole endpoint list as it was when saved. One shared file holds the preset list itself. Saving
 * writes the current EndpointList singleton. Loading reads it back, checks that every saved
 * endpoint still resolves by MAC address, then retunes each decoder to the encoder whose IP it was
 * streaming from. Every per-preset path goes through presetFile, which keeps the resolved file
 * inside the prefix's parent directory.
 */
package com.evvetix.VLite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PresetService {

    private final static Logger logger = Logger.getLogger(PresetService.class.getName());
    /**
     * Shared by all instances. It is set only after the preset list file loads without an
     * IOException, so a failed load is tried again on the next getAllPresetsByIndex call.
     */
    private static boolean presetsLoaded = false;

    private static final boolean DEBUG = true;
    private static final String PRESET_FILENAME_PREFIX = "Presets/VLitePreset";
    private static final String PRESETS_FILENAME = "Presets/VLitePresets";
    /**
     * Same relative directory that both filename constants begin with, so preset files land in the
     * folder created below.
     */
    private final static Path dir;

    static {
        logger.setLevel(Level.FINEST);

        dir = Paths.get("Presets");

        try {
            // Any IOException is only logged, including the one thrown when the directory already
            // exists, so class loading continues.
            Files.createDirectory(dir);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    public PresetService() {

    }

    public void saveAllPresets(String filename) throws IOException {
        logger.log(Level.FINEST, "SaveAllPresets");

        // Try-with-resources closes the object stream and then the file stream even when
        // writeObject throws; the exception still reaches the caller.
        try (FileOutputStream fileOutputStream = new FileOutputStream(filename);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)){
            objectOutputStream.writeObject(PresetList.getInstance());
        }
    }

    public void savePreset(String filename, String presetIndex) throws IOException {
        if (DEBUG) {
            for (Endpoint ep : EndpointList.getInstance()) {
                logger.log(Level.FINEST, ep.toString());
            }
        }

        try (FileOutputStream fileOutputStream = new FileOutputStream(presetFile(filename, presetIndex));
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)){
            objectOutputStream.writeObject(EndpointList.getInstance());
        }
    }

    /**
     * Builds filename_index, makes it and filename absolute and normalized, and rejects the result
     * unless it lies strictly below the parent of filename. Example: "Presets/VLitePreset" with
     * index "3" gives <cwd>/Presets/VLitePreset_3, which is below <cwd>/Presets and is accepted.
     * Index "/../../x" normalizes to <cwd>/x, which is outside <cwd>/Presets and is rejected.
     */
    private static File presetFile(String filename, String presetIndex) throws IOException {
        String fullname = filename + "_" + presetIndex;
        try {
            Path base = Paths.get(filename).toAbsolutePath().normalize().getParent();
            Path target = Paths.get(fullname).toAbsolutePath().normalize();
            // base is null when filename has no parent. Equality is checked separately because
            // startsWith is also true for the path itself.
            if (base == null || target.equals(base) || !target.startsWith(base)) {
                throw new IOException(MessageFormat.format("Invalid preset index: {0}", presetIndex));
            }
            return target.toFile();
        } catch (InvalidPathException ex) {
            throw new IOException(MessageFormat.format("Invalid preset index: {0}", presetIndex), ex);
        }
    }

    public void deletePresetByIndex(String filename, String presetIndex) throws IOException {
        // Resolving the path first means an invalid index throws before the preset is removed from
        // PresetList.
        File file = presetFile(filename, presetIndex);
        Preset pr = Preset.getPresetByIndex(presetIndex);

        PresetList.deletePreset(pr);
        file.delete();
    }

    public void loadPreset(String filename, String presetIndex) throws IOException {
        String fullname = filename + "_" + presetIndex;
        List<Endpoint> presetEndpoints = null;

        // A missing file surfaces as an IOException from FileInputStream and propagates to the
        // caller; only ClassNotFoundException is handled here.
        try (FileInputStream fileInputStream = new FileInputStream(presetFile(filename, presetIndex));
                ObjectInputStream objectIntputStream = new ObjectInputStream(fileInputStream)){
            presetEndpoints = (List<Endpoint>) objectIntputStream.readObject();
        } catch (ClassNotFoundException ex) {
            logger.log(Level.SEVERE, MessageFormat.format("Preset file {0} does not appear to be VLite Preset file", fullname), ex);
            // Returning here leaves every decoder on its current source.
            return;
        }

        EndpointService endpointService = new EndpointService();

        // Verify that the preset file only references existing Endpoints
        for (Endpoint ep : presetEndpoints) {
            logger.log(Level.FINEST, ep.toString());
            String epMacAddress = ep.getMacAddress();
            try {
                // A lookup that throws stops the whole recall before the tuning pass, so a preset
                // naming an unknown endpoint changes nothing.
                endpointService.getEndpointByMacAddress(epMacAddress);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, MessageFormat.format("Preset file {0} refers to non-existant Endpoint. MacAddress: {1}", fullname, epMacAddress), ex);
                return;
            }
        }

        // Tune each decoder from the preset into its saved source encoder
        for (Endpoint epFromPreset : presetEndpoints) {
            String macAddress = epFromPreset.getMacAddress();
            try {
                Endpoint currentEndpoint = endpointService.getEndpointByMacAddress(macAddress);
                // Only endpoints that are decoders now are retuned. The source is found by the
                // stream host IP saved with the preset, and the saved vwIsActive flag is passed
                // along.
                if (currentEndpoint.isDecoder()) {
                    String sourceEncoderIPAddress = epFromPreset.getStreamHost();
                    Endpoint sourceEncoder = endpointService.getEndpointByIPAddress(sourceEncoderIPAddress);
                    currentEndpoint.tuneIntoEndpoint(sourceEncoder, epFromPreset.getVwIsActive());
                }
            } catch (Exception ex) {
                // Failures here are logged per endpoint and the loop carries on, so a recall can
                // leave some decoders retuned and others not.
                logger.log(Level.SEVERE, MessageFormat.format("Preset file {0} refers to non-existant Endpoint. MacAddress: {1}", fullname, macAddress), ex);
            }
        }
    }

    public List<Preset> getAllPresetsByName() {
        // Returns a new sorted list and leaves the singleton's own order untouched. Unlike
        // getAllPresetsByIndex, this never loads the preset list file.
        Comparator<Preset> groupByComparator = Comparator.comparing(Preset::getName);

        logger.log(Level.FINEST, MessageFormat.format("getAllPresets{0}", ""));
        List<Preset> result = PresetList.getInstance().stream()
                .sorted(groupByComparator)
                .collect(Collectors.toList());
        if (DEBUG) {
            PresetList.getInstance().forEach((preset) -> logger.log(Level.FINEST, MessageFormat.format("presetList: {0}", preset.getName())));
        }

        return result;
    }

    public List<Preset> getAllPresetsByIndex() {
        if (!presetsLoaded) {
            try {
                logger.log(Level.FINEST, MessageFormat.format("loadAllPreset{0}", "from getAllPresetsByIndex"));
                // Fills PresetList from the shared preset list file before the first listing.
                PresetList.loadAllPresets(PresetService.getPresetsFileName());
                presetsLoaded = true;
            } catch (IOException ex) {
                Logger.getLogger(PresetService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        Comparator<Preset> groupByComparator = Comparator.comparing(Preset::getIndex);

        logger.log(Level.FINEST, MessageFormat.format("getAllPresets{0}", ""));
        List<Preset> result = PresetList.getInstance().stream()
                .sorted(groupByComparator)
                .collect(Collectors.toList());
        if (DEBUG) {
            PresetList.getInstance().forEach((preset) -> logger.log(Level.FINEST, MessageFormat.format("presetList: Index: {0} Name: {1}", preset.getIndex(), preset.getName())));
        }

        return result;
    }

    static public String getPresetFilePrefix() {
        // Per-preset files are this prefix plus "_" and the index, for example
        // Presets/VLitePreset_3.
        return PRESET_FILENAME_PREFIX;
    }

    static public String getPresetsFileName() {
        // The file written by saveAllPresets and read back by the lazy load in
        // getAllPresetsByIndex.
        return PRESETS_FILENAME;
    }
}
