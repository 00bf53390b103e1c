package com.evvetix.VLite;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;

public class User implements java.io.Serializable {

    private final static Logger logger = Logger.getLogger("User");

    private final static Map<String, User> users = new HashMap<>();

    static private User loggedInUser;

    public enum PriviledgeLevel { ADMIN(0), USER(1), NONE(2);
        
        private final int level;

        private int level() {
            return this.level;
        }
        
        PriviledgeLevel(int level) {
            this.level = level;
        }
    }

    static {
        User.createInstance("admin", "admin", PriviledgeLevel.ADMIN);
        User.createInstance("user1", "user1", PriviledgeLevel.USER);
        User.createInstance("user2", "user2", PriviledgeLevel.USER);
        
        loggedInUser = null;
    }

    private String name;

    private String password;

    private PriviledgeLevel priviledgeLevel;

    public static User getUserByName(String userName) {
        return users.get(userName);
    }

    public static User getLoggedInUser() {
        return loggedInUser;
    }

    public static PriviledgeLevel getLoggedInUserPriviledgeLevel() {
        if (loggedInUser != null) {
            return loggedInUser.getPriviledgeLevel();
        } else {
            return PriviledgeLevel.NONE;
        }
    }

    public static void login(String username, String password) {
        User new_user = users.getOrDefault(username, null);
        if (new_user != null) {
            if (new_user.getPassword().equals(password)) {
                loggedInUser = new_user;
            }
        }
    }

    public static void logout() {
        loggedInUser = null;
    }

    public static User createInstance(String user, String pass, PriviledgeLevel level) {
        logger.log(Level.FINEST, "user {0}, level {1}", new Object[]{user, level});
        User new_user =  new User(user, pass, level);
        logger.log(Level.FINEST, "new User: {0} users: ", new Object[]{new_user, users});
        
        users.putIfAbsent(user, new_user);

        return new_user;
    }

    private User(String user, String pass, PriviledgeLevel level) {
        this.name = user;
        this.password = pass;
        this.priviledgeLevel = level;
    }

    public static void write(String filename) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(filename);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.generateKey();
            Cipher cipher = Cipher.getInstance("AES");
            SealedObject sealedObject = new SealedObject((Serializable) users, cipher);
            oos.writeObject(sealedObject);
        } catch (FileNotFoundException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (NoSuchPaddingException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (IllegalBlockSizeException ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
    }

    public static void read(String filename) {
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the priviledgeLevel
     */
    public PriviledgeLevel getPriviledgeLevel() {
        return priviledgeLevel;
    }

    /**
     * @param priviledgeLevel the priviledgeLevel to set
     */
    public void setPriviledgeLevel(PriviledgeLevel priviledgeLevel) {
        this.priviledgeLevel = priviledgeLevel;
    }

}
