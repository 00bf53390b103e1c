package com.evvetix.VLite;

import java.io.IOException;

/**
 * Password dialog: shows the devices' admin password and saves a new one to
 * Presets/password.txt. The new password is used for every request to the devices at once.
 */
public class PasswordTextGUI extends PortTextGUI {

    public PasswordTextGUI(java.awt.Frame parent, boolean modal) {
        super(parent, modal, "Password", "Presets/password.txt", MainJFrame.PASSWORD);
    }

    @Override
    protected void saveValue(String value) throws IOException {
        // The file is written first. If that throws, PASSWORD keeps its old value.
        super.saveValue(value);
        MainJFrame.PASSWORD = value;
    }
}
