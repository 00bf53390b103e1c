/*
 * Reads the firmware versions bundled in the application jar and compares them with the versions
 * that known endpoints report. The getters lazily call setFWVersions, which scans the jar holding
 * MainJFrame for the decoder and encoder archives. It pulls a version line out of each gzip tar
 * file and caches both in static fields. firmwareUpdatePossible and getUpdateMessage build on
 * those cached values, so the first call to any of them may open and read the jar.
 */
package com.evvetix.VLite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class VersionService {
    private final static Logger logger =
            Logger.getLogger(VersionService.class.getSimpleName());
    static {
        // Lets FINEST records through this logger; attached handlers may still filter them by
        // their own level.
        logger.setLevel(Level.FINEST);
    }
    private static final Boolean DEBUG = false;

    /**
     * Jar entry names are matched exactly, so this prefix plus a file name must equal the entry's
     * full path.
     */
    private static final String FW_PATH = "META-INF/resources/binaries/";
    private static final String FW_D_NAME = "D4000_web.d4000";
    private static final String FW_E_NAME = "E4000_web.e4000";
    /**
     * Null means not read yet or not found; while a field stays null, each getter call scans the
     * jar again.
     */
    private static String decoder_fw_version = null;
    private static String encoder_fw_version = null;

    public static String getServerVersion() {
        // The server version is the bundled encoder version, so it is null when that could not be
        // read.
        String serverVersion = VersionService.getEncoder_fw_version();
        logger.log(Level.FINEST, "ServerVersion: {0}",serverVersion);
        return serverVersion;
    } 

    public static String getDecoder_fw_version() {
        if (decoder_fw_version == null) {
            try {
                // One scan fills both fields, so the decoder getter also caches the encoder
                // version.
                setFWVersions();
            } catch (URISyntaxException ex) {
                Logger.getLogger(VersionService.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(VersionService.class.getName()).log(Level.SEVERE, null, ex);
            }        }
        return decoder_fw_version;
    }

    public static String getEncoder_fw_version() {
        if (encoder_fw_version == null) {
            try {
                setFWVersions();
            } catch (URISyntaxException ex) {
                Logger.getLogger(VersionService.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(VersionService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return encoder_fw_version;
    }

    public static void setFWVersions() throws URISyntaxException, IOException {
        // Path of the code source of MainJFrame, decoded from its URI; if that is a directory
        // rather than a jar, JarFile fails and the IOException below is logged, leaving both
        // fields as they were.
        String jarPath =
            MainJFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        if (DEBUG)
            logger.log(Level.FINEST, "JAR location: {0}",jarPath);
        try (JarFile jarFile = new JarFile(jarPath)) {
            Enumeration<JarEntry> jarEnum = jarFile.entries();
            JarEntry je;
            while (jarEnum.hasMoreElements()) {
                je = jarEnum.nextElement();
                // String case labels are constant concatenations, e.g. FW_PATH+FW_D_NAME is the
                // single string "META-INF/resources/binaries/D4000_web.d4000".
                switch (je.getName()) {
                    case FW_PATH+FW_D_NAME:
                        decoder_fw_version = extractFWVersionFromJarEntry(je, jarFile);
                        break;
                    case FW_PATH+FW_E_NAME:
                        encoder_fw_version = extractFWVersionFromJarEntry(je, jarFile);
                        break;
                    default:
                        // Do nothing
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(VersionService.class.getName()).log(Level.SEVERE, null, ex);
        }
        logger.log(Level.FINEST, "Encoder FW version: {0}", encoder_fw_version);
        logger.log(Level.FINEST, "Decoder FW version: {0}", decoder_fw_version);
    }

    private static String extractFWVersionFromJarEntry(JarEntry je, JarFile jarFile) throws IOException {
        TarArchiveEntry tarEntry;
        // Returned when no tar entry ends in visionary_tag.
        String versionString = "0.0.1";
        try (TarArchiveInputStream tarInput = new TarArchiveInputStream(new GzipCompressorInputStream(jarFile.getInputStream(je)))) {
            tarEntry = tarInput.getNextTarEntry();
            while (tarEntry != null) {
                // Matches the tag file in any directory of the archive; only the first match is
                // read.
                if (tarEntry.getName().endsWith("visionary_tag")) {
                    if (DEBUG) logger.log(Level.FINEST, "FOUND tarEntry: {0}", tarEntry.getName());
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(tarInput))) {
                        // Only the first line is kept; an empty tag file gives null.
                        versionString = br.readLine();
                    }
                    break;
                }
                tarEntry = tarInput.getNextTarEntry();
            }
        }
        return versionString;
    }

    public static String getUpdateMessage() {
        // MessageFormat prints a null version as the text null.
        return MessageFormat.format("Device firmware can be updated. Latest firmware versions are encoder: {0};  decoder: {1}", getEncoder_fw_version(), getDecoder_fw_version());
    }

    /**
     * Returns true if there is potentially an update for any of the connected
     * devices
     *
     * @return true if any endpoint runs an older firmware than the bundled one
     */
    public static Boolean firmwareUpdatePossible() {
        // Both bundled versions are resolved before the loop, so the first call may scan the jar.
        // A bundled version that could not be read is null and offers no update.
        String decoderVersion = getDecoder_fw_version();
        String encoderVersion = getEncoder_fw_version();
        DefaultArtifactVersion decoderFWVersion
                = decoderVersion == null ? null : new DefaultArtifactVersion(decoderVersion);
        DefaultArtifactVersion encoderFWVersion
                = encoderVersion == null ? null : new DefaultArtifactVersion(encoderVersion);
        DefaultArtifactVersion epFWVersion;

        // Returns at the first endpoint older than its bundled version; an empty endpoint list
        // gives false.
        for (Endpoint ep : EndpointList.getInstance()) {
            epFWVersion = new DefaultArtifactVersion(ep.getFwVersion());
            // DefaultArtifactVersion compares numerically per segment, so an endpoint at 1.2.9 is
            // older than a bundled 1.2.10 and yields true. An endpoint flagged as both decoder and
            // encoder is checked against the decoder version first.
            if (ep.isDecoder() && decoderFWVersion != null && epFWVersion.compareTo(decoderFWVersion) < 0) {
                if (DEBUG) logger.log(Level.FINEST, MessageFormat.format("firmwareUpdatePossible: {0}, decoderFWVersion: {1}, serverFWVersion: {2}", true, ep.getFwVersion(), getDecoder_fw_version()));
                return true;
            }
            if (ep.isEncoder() && encoderFWVersion != null && epFWVersion.compareTo(encoderFWVersion) < 0) {
                if (DEBUG) logger.log(Level.FINEST, MessageFormat.format("firmwareUpdatePossible: {0}, encoderFWVersion: {1}, serverFWVersion: {2}", true, ep.getFwVersion(), getEncoder_fw_version()));
                return true;
            }
        }
        return false;
    }
}
