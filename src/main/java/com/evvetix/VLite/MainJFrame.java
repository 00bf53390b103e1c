/*
 * Runs the desktop window that hosts an embedded Tomcat server and shows a read-only HTML splash
 * page about it. The constructor loads the build date, chooses branding strings, reads the port
 * and password from files under Presets, fills the Network Interface menu and renders the splash
 * page. Once the window opens, launchServer starts Tomcat on a background thread with three
 * servlets mapped by hand. The public static strings are shared state: the servlets read
 * productString, websiteString, imageString and PASSWORD from here, so they must be set before the
 * server answers requests. Picking a network interface rewrites the address shown on the splash
 * page.
 */
package com.evvetix.VLite;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;

/**
 * Implements ClipboardOwner only so that it can be passed to setContents in the Copy handler.
 */
public class MainJFrame extends JFrame implements ClipboardOwner {
    Logger logger = Logger.getLogger(this.getClass().getName());
     
    /**
     * Set when the window opens; the embedded server runs on the single thread that executor
     * provides.
     */
    private static Tomcat tomcat;
    private static ExecutorService executor;
    
    /**
     * Kept as text read from disk; launchServer parses it with Integer.valueOf.
     */
    public static String PORT;
    public static String PASSWORD;
    /**
     * Read once from the environment at class load; an empty Optional makes the server bind as
     * "localhost".
     */
    public static final Optional<String> HOSTNAME = Optional.ofNullable(System.getenv("HOSTNAME"));
    public static final String MFG = "Northwind"; 
    
    /**
     * These strings stay null until setOemId runs in the constructor, and the splash page and
     * servlets read them afterwards.
     */
    public static String copyRightString;
    public static String companyString;
    public static String productString;
    public static String websiteString;
    public static String imageString;
    
    /**
     * Holds whatever getBuildDate returned, and getBuildYear takes the year from it.
     */
    public static String buildDate;
    
    /*
     * Creates new form MainJFrame
     */
    public MainJFrame() {
        logger.setLevel(Level.FINEST);
        logger.log(Level.FINEST, "enter method");
        // Must come first, because every later step uses jEditorPane or jNetIntMenu, which it
        // creates.
        initComponents();
        buildDate = getBuildDate("/META-INF/resources/build_date.txt");
        logger.log(Level.FINEST, "BuildDate: {0}", buildDate);
        
        setOemId();
        
        // Get the port from disk
        PORT = getPort();
        logger.log(Level.FINEST, "Port: {0}", PORT);
        PASSWORD = getPassword();
        logger.log(Level.FINEST, "Password loaded");
        setTitle(productString + " Server");
        
        updateComponents();
        
        setSize(800, 500);
        setLocationRelativeTo(null);
        
        // imageString is only set by setOemId above, so this has to come after it.
        setIconImage(createImage("/META-INF/resources/images/" + imageString).getImage());
        
        jEditorPane.setText(getSplashPageHTML());
        
        // Move the text cursor to the beginning of the splash page
        jEditorPane.setCaretPosition(0);
        
        // Select the last 37 characters of the splash page
        int docLength = jEditorPane.getDocument().getLength();
        // The selection lets Edit > Copy copy that tail of the page at once, without selecting it
        // by hand.
        jEditorPane.select(docLength - 37, docLength);
        logger.log(Level.FINEST, "returning from MainJFrame.<init>");
    }
    
    //determine if OEM or not
    private int setOemId() {
         // MFG is a final constant, so the branch that runs is fixed at build time. Every branch
         // ends with a non-null imageString and productString.
         if(MFG.equals("OEM")) {
              copyRightString = "Copyright&copy " + getBuildYear() + " All Rights Reserved.";
              companyString = "OEM";
              productString = "VLite-OEM";
              websiteString = "www.vendor.example";
              imageString = "vision.png";
         }else {
              copyRightString = "Copyright&copy " + getBuildYear() + " Northwind Media Systems Ltd. All Rights Reserved.";
              companyString = "Northwind Media Systems Ltd.";
              productString = "Vision Lite";
              websiteString = "www.vendor.example";
              imageString = "vision.png";
         }
         // The return value carries no information; it is always 0.
         return 0;
    }
    
    /* This method reads the HTTP port number that this server is currently
     * using from the port.txt file on the receivers hard drive.
     * 
     * @param: None
     * @Return: The port number as a string.
     */
    public static String getPort() {
        String portFileOnDisk = "Presets/port.txt";
        try {
            // Reads with the platform default charset.
            String port = FileUtils.readFileToString(new File(portFileOnDisk));
            // A text file usually ends with a newline, which the port number must not keep
            return port.trim();
        } catch (IOException ex) {
            Logger.getLogger(PortTextGUI.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only when the file cannot be read; a file that holds no number still reaches
        // launchServer and fails there.
        return "8080";
    }
    
    /* This method reads the default password from the password.txt file
     * on the receivers hard drive.
     * 
     * @param: None
     * @Return: The default password as a string.
     */
    public static String getPassword() {
        String passwordFileOnDisk = "Presets/password.txt";
        try {
            // Unlike getPort, the text is returned exactly as read, with no trimming.
            String password = FileUtils.readFileToString(new File(passwordFileOnDisk));
            return password;
        } catch (IOException ex) {
            Logger.getLogger(PortTextGUI.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Only when the file cannot be read.
        return "admin";
    }
      
       
    private String getSplashPageHTML() {
        String html = null;
        // README.html is looked up beside this class in its package; readLine drops line breaks,
        // so the lines are joined with no separators.
        try (InputStream in = this.getClass().getResourceAsStream("README.html");
                BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            StringBuilder text = new StringBuilder();
            String serverIP = NetworkService.getSelectedHostAddress();
            
            // total minutes elapsed since 1995-04-04 UTC
            Calendar dcal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));  
            dcal.clear();
            dcal.set(1995, 3, 4);
            // Whole minutes elapsed since a fixed UTC instant, cut down by integer division
            // (119,999 ms gives 1). It is printed after the server version as a suffix.
            long dtime = (System.currentTimeMillis() - dcal.getTimeInMillis())/60000;
  
            String read;
            while((read = br.readLine()) != null) {
                // The extra block is written before any line that ends with "</body>", so it lands
                // inside the body before the closing tag. A file with two such lines gets the
                // block twice.
                if(read.endsWith("</body>")) {
                    text.append("<div><h1>" + companyString +" " + productString + " PacketAV&reg Server</h1>");
                    text.append("<p> Allows AV over IP drag and drop routing and live thumbnails.<br>");
                    text.append(copyRightString + "<br>" + websiteString + "</p><br></div>");
                    text.append("<div><p>" + "Please note that to connect to the application from other computers " +
                            "you would need to browse to http://" + serverIP + ":" + PORT + "</p></div>");
                    text.append("<div><p>").append(productString).append(" Version: ").append(VersionService.getServerVersion()).append("-").append(dtime).append("<br>");
                    text.append("Build Date: ").append(buildDate).append("<br>");
                    text.append("Encoder Firmware Version: " + VersionService.getEncoder_fw_version() + "<br>");
                    text.append("Decoder Firmware Version: " + VersionService.getDecoder_fw_version() + "<br>");
                    text.append("</p></div>");
                }
                text.append(read);
            }
            html = text.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
        }        
        return html;
    }
    
    private void launchServer() {    
        logger.log(Level.FINEST, Thread.currentThread().getStackTrace()[1].toString());
        String threadName = Thread.currentThread().getName();
        logger.log(Level.FINEST, "Thread: {0} method: {1}", new Object[]{threadName,
            Thread.currentThread().getStackTrace()[1].getMethodName()});
        
        tomcat = new Tomcat();
        // Tomcat runs on this executor because await() blocks until the server stops. Running it
        // on the Swing event thread would freeze the window.
        executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            String contextPath = "/";
            String appBase = ".";
            try {
                // A PORT that is not a number throws NumberFormatException, which is logged below,
                // and the server does not start.
                tomcat.setPort(Integer.valueOf(PORT));
                tomcat.setHostname(HOSTNAME.orElse("localhost"));
                tomcat.getHost().setAppBase(appBase);
                Context context = tomcat.addWebapp(contextPath, appBase);
                // @WebServlet annotations of a jar on the class path are not scanned
                for (Class<?> servlet : new Class<?>[]{LoginServlet.class, ConfigurationServlet.class, RoutingServlet.class}) {
                    Tomcat.addServlet(context, servlet.getSimpleName(), servlet.getName());
                    // Each listed class must carry @WebServlet, or getAnnotation returns null.
                    // Every URL pattern declared there is mapped to the servlet name registered
                    // just above.
                    for (String urlPattern : servlet.getAnnotation(WebServlet.class).urlPatterns()) {
                        context.addServletMappingDecoded(urlPattern, servlet.getSimpleName());
                    }
                }
                tomcat.start();
                tomcat.getServer().await();
            } catch (LifecycleException | NumberFormatException ex) {
                Logger.getLogger(MainJFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        
        logger.log(Level.FINEST, "exiting LICENSE_VALID case");
    }
    
    private static void setLookAndFeel() {
        // Set cross-platform Java L&F (also called "Metal")
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ex) {
            Logger.getLogger(MainJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void updateComponents() {  
        // Add all discovered network interfaces to the Network Interface menu
        List<String> networkInterfaceNameList = null;
        try {
            networkInterfaceNameList = NetworkService.discoverNetworkInterfaces();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "No Network Interfaces found: " + ex.toString());
        }
        
        // One group for all the items, so selecting one radio item clears the others.
        ButtonGroup buttonGroup = new ButtonGroup();
        if (networkInterfaceNameList != null) {
            for (String networkInterfaceName : networkInterfaceNameList) {
                JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem();
                menuItem.setText(networkInterfaceName);
                menuItem.addActionListener(new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        networkInterfaceMenuItemActionPerformed(evt);
                    }
                });
                buttonGroup.add(menuItem);
                // Items are added in list order, so an item's position in the menu equals its
                // position in the discovered list. The selection handler depends on this.
                jNetIntMenu.add(menuItem);
                // Selecting each item in turn leaves the last interface in the list as the one
                // shown selected.
                menuItem.setSelected(true);
            }
        }
        
         
        // Update the menu
        jNetIntMenu.updateUI();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jScrollPane1 = new javax.swing.JScrollPane();
        jEditorPane = new javax.swing.JEditorPane();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        exitMenuItem = new javax.swing.JMenuItem();
        jEditMenu = new javax.swing.JMenu();
        jCopyMenuItem = new javax.swing.JMenuItem();
        jNetIntMenu = new javax.swing.JMenu();
        jPortMenu = new javax.swing.JMenu();
        jPortMenuItem = new javax.swing.JMenuItem();
        jPasswordMenu1 = new javax.swing.JMenu();
        jPasswordMenuItem1 = new javax.swing.JMenuItem();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Vision Lite Server");
        setIconImages(null);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jEditorPane.setEditable(false);
        jEditorPane.setContentType("text/html");
        jScrollPane1.setViewportView(jEditorPane);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jMenu1.setText("File");

        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(exitMenuItem);

        jMenuBar1.add(jMenu1);

        jEditMenu.setText("Edit");

        jCopyMenuItem.setText("Copy");
        jCopyMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCopyMenuItemActionPerformed(evt);
            }
        });
        jEditMenu.add(jCopyMenuItem);

        jMenuBar1.add(jEditMenu);

        jNetIntMenu.setText("Network Interface");
        jMenuBar1.add(jNetIntMenu);

        jPortMenu.setText("Port");

        jPortMenuItem.setText("Port");
        jPortMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jPortMenuItemActionPerformed(evt);
            }
        });
        jPortMenu.add(jPortMenuItem);

        jMenuBar1.add(jPortMenu);

        jPasswordMenu1.setText("Password");

        jPasswordMenuItem1.setText("Password");
        jPasswordMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jPasswordMenuItem1ActionPerformed(evt);
            }
        });
        jPasswordMenu1.add(jPasswordMenuItem1);

        jMenuBar1.add(jPasswordMenu1);

        setJMenuBar(jMenuBar1);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void exitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitMenuItemActionPerformed
        System.exit(0);
    }//GEN-LAST:event_exitMenuItemActionPerformed

    private void networkInterfaceMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        logger.log(Level.INFO, "Network Interface selected: {0}", evt.getActionCommand());

        // Remember the current IP address
        String find = NetworkService.getSelectedHostAddress();

        // Set the selected network interface based on menu item position
        JMenuItem selectedMenuItem = (JMenuItem) evt.getSource();
        // Items of a JMenu live in its popup menu, so the parent is the popup and the index counts
        // from the first interface item.
        JPopupMenu menu = (JPopupMenu) selectedMenuItem.getParent();
        int index = menu.getComponentIndex(selectedMenuItem);
        try {
            // The index refers to the list order that updateComponents used to build the menu.
            NetworkService.selectNetworkInterfaceWithIndex(index);
        } catch (IOException ex) {
            Logger.getLogger(MainJFrame.class.getName()).log(Level.SEVERE, null, ex);
            // The menu shows the interface that stays selected again
            for (Component item : menu.getComponents()) {
                ((JMenuItem) item).setSelected(((JMenuItem) item).getText().endsWith(" - " + find));
            }
            // Returns before the splash page is touched, since the address did not change.
            return;
        }

        // Get new IP address
        String replace = NetworkService.getSelectedHostAddress();

        // Now update splash page with the new IP address
        Document doc = jEditorPane.getDocument();
        try {
            // Compares a window the length of the old address at each offset and replaces only the
            // first match. For an 8-character address in a 100-character document, offsets 0 to 91
            // are checked.
            for (int pos = 0; pos < doc.getLength() - find.length();) {
                String text = doc.getText(pos, find.length());
                if (find.equals(text)) {
                    doc.remove(pos, find.length());
                    doc.insertString(pos, replace, null);
                    // Returning after the first replacement also prevents a new address that
                    // contains the old one from being matched again.
                    return;
                }
                pos++;
            }
        } catch (BadLocationException ex) {
            logger.log(Level.SEVERE, "Could not update splash page with new network interface IP address: {0}", ex.toString());
        }

    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        // Starts the server only once the window is showing, not when it is constructed.
        launchServer();
    }//GEN-LAST:event_formWindowOpened

    private void jCopyMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCopyMenuItemActionPerformed
        logger.log(Level.FINEST, Thread.currentThread().getStackTrace()[1].toString());

        // Copies whatever is selected, which at start is the tail that the constructor selected.
        StringSelection selectedString = new StringSelection(jEditorPane.getSelectedText());
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Passing this as owner means lostOwnership is called when another program takes the
        // clipboard.
        systemClipboard.setContents(selectedString, this);
    }//GEN-LAST:event_jCopyMenuItemActionPerformed

    private void jPortMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jPortMenuItemActionPerformed
        // Both dialogs are modal (the true argument), so this handler blocks until the dialog
        // closes.
        new PortTextGUI(this, true).setVisible(true);
    }//GEN-LAST:event_jPortMenuItemActionPerformed

    private void jPasswordMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jPasswordMenuItem1ActionPerformed
        new PasswordTextGUI(this, true).setVisible(true);
    }//GEN-LAST:event_jPasswordMenuItem1ActionPerformed

    /**
     * @param args the command line arguments
     * @throws org.apache.catalina.LifecycleException
     */
    public static void main(String args[]) throws LifecycleException {
        // Set the cross-platform look and feel
        setLookAndFeel();

        // Create and display the form
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The frame is built on the event dispatch thread, as Swing requires.
                new MainJFrame().setVisible(true);
            }
        });
    }

    @Override
    public void lostOwnership(Clipboard clip, Transferable trans) {

    }

    public javax.swing.ImageIcon createImage(String path) {
        logger.log(Level.FINEST, "Path is {0}", path);
        // The path is resolved against the class path, so a leading slash means from its root.
        java.net.URL imgURL = getClass().getResource(path);
        logger.log(Level.FINEST, "URL is {0}", imgURL);
        return new javax.swing.ImageIcon(imgURL);
    }
    
    // Reads the build date from the first "key=value" line of the given resource
      private String getBuildDate(String path){
        // Reads with the platform default charset; only the first line is used.
        InputStream ins = MainJFrame.class.getResourceAsStream(path);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(ins))) {
            
            String line = br.readLine();
            logger.log(Level.FINEST, "Line: {0}", line);
            String[] bd = line.split("=");
            logger.log(Level.FINEST, "BuildDate: {0}", bd[1]);
            // The part after the first "=", for example "date=X" yields "X"; text after a second
            // "=" is dropped.
            return bd[1];
        } catch (IOException ex) {
            Logger.getLogger(MainJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Reached only on an IOException while reading.
        return "NA";
      }
      
      private String getBuildYear() {
          // Returns the text before the first "-", for example "YYYY-MM-DD" gives "YYYY". A value
          // with no "-", such as "NA", is returned whole.
          String[] by = buildDate.split("-");
          return by[0];
      }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JMenuItem exitMenuItem;
    private javax.swing.JMenuItem jCopyMenuItem;
    private javax.swing.JMenu jEditMenu;
    /**
     * Public and static, so it holds the pane of the most recently built frame, and code outside
     * this class can reach it.
     */
    public static javax.swing.JEditorPane jEditorPane;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenu jNetIntMenu;
    private javax.swing.JMenu jPasswordMenu1;
    private javax.swing.JMenuItem jPasswordMenuItem1;
    private javax.swing.JMenu jPortMenu;
    private javax.swing.JMenuItem jPortMenuItem;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
}
