package com.evvetix.VLite;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Port dialog: shows the HTTP port that MainJFrame.getPort() reads and saves a new one to
 * Presets/port.txt; the server listens on it from the next start.
 */
public class PortTextGUI extends javax.swing.JDialog {

    /**
     * Relative path, resolved against the working directory.
     */
    private final String fileOnDisk;

    /*
     * Creates new form PortTextGUI
     */
    public PortTextGUI(java.awt.Frame parent, boolean modal) {
        this(parent, modal, "Port", "Presets/port.txt", MainJFrame.getPort());
    }

    /**
     * Subclasses pass their own title, file and starting value. The value shown is the one current
     * when the dialog opens.
     */
    protected PortTextGUI(java.awt.Frame parent, boolean modal, String name, String fileOnDisk, String value) {
        super(parent, modal);
        this.fileOnDisk = fileOnDisk;
        initComponents();
        setTitle(name);
        jLabel.setText(name + ":");
        jTextField.setText(value);
        // Packed again after the label text is set, so the layout fits a longer label.
        pack();
        setLocationRelativeTo(parent);
    }

    /* Saves the value, with no trailing newline, to the file it is read from.
     *
     * @param: value the value to save
     */
    protected void saveValue(String value) throws IOException {
        // Replaces the whole file with exactly the typed text. An empty field leaves an empty
        // file.
        FileUtils.writeStringToFile(new File(fileOnDisk), value, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel = new javax.swing.JLabel();
        // Twenty columns sets the preferred field width that pack uses.
        jTextField = new javax.swing.JTextField(20);
        jOkButton = new javax.swing.JButton();
        jCancelButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new java.awt.FlowLayout());

        getContentPane().add(jLabel);
        getContentPane().add(jTextField);

        jOkButton.setText("OK");
        jOkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jOkButtonActionPerformed(evt);
            }
        });
        getContentPane().add(jOkButton);

        jCancelButton.setText("Cancel");
        jCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCancelButtonActionPerformed(evt);
            }
        });
        getContentPane().add(jCancelButton);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jOkButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jOkButtonActionPerformed
        try {
            // The typed text is saved unchanged. Nothing here converts or trims it.
            saveValue(jTextField.getText());
        } catch (IOException ex) {
            // A failed write is only logged. The dialog still closes, and for the password dialog
            // PASSWORD stays unchanged.
            Logger.getLogger(PortTextGUI.class.getName()).log(Level.SEVERE, null, ex);
        }
        dispose();
    }//GEN-LAST:event_jOkButtonActionPerformed

    private void jCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCancelButtonActionPerformed
        // Cancel writes nothing, so the file keeps its earlier content.
        dispose();
    }//GEN-LAST:event_jCancelButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jCancelButton;
    private javax.swing.JLabel jLabel;
    private javax.swing.JButton jOkButton;
    private javax.swing.JTextField jTextField;
    // End of variables declaration//GEN-END:variables
}
