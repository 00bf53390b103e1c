/*
 * Keeps an in-memory registry of users keyed by name, plus a single process-wide logged-in user.
 * Passwords are kept only as Base64 PBKDF2 hashes with a per-user random salt. login rehashes the
 * given password with the stored salt and compares the two in constant time. Three accounts are
 * registered when the class loads, and write serializes the whole registry, sealed with AES, to a
 * file.
 */
package com.evvetix.VLite;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class User implements java.io.Serializable {

    private final static Logger logger = Logger.getLogger("User");

    /**
     * Keyed by the name given at creation. setName does not rekey the map, so getUserByName keeps
     * finding a renamed user under the old name.
     */
    private final static Map<String, User> users = new HashMap<>();

    /**
     * One value for the whole process, not per session: a login replaces it for every caller.
     */
    static private User loggedInUser;

    /**
     * ADMIN is 0, USER 1 and NONE 2. NONE is also what getLoggedInUserPriviledgeLevel reports when
     * nobody is logged in.
     */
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
        // Static initializers run in textual order, so users and logger above already exist when
        // these accounts are created.
        User.createInstance("admin", "admin", PriviledgeLevel.ADMIN);
        User.createInstance("user1", "user1", PriviledgeLevel.USER);
        User.createInstance("user2", "user2", PriviledgeLevel.USER);
        
        loggedInUser = null;
    }

    private String name;

    // a salted hash of the password, never the password itself
    private String password;

    /**
     * Instance field initializers run before the constructor body, so this array exists when the
     * constructor calls setPassword. Each setPassword call refills it with new random bytes; being
     * final, the array itself is never replaced.
     */
    private final byte[] salt = new byte[16];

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

    /**
     * @return the user these credentials log in, or null when they are not valid
     */
    public static User login(String username, String password) {
        // An unknown name or a null password returns null and leaves any current logged-in user in
        // place.
        User new_user = users.getOrDefault(username, null);
        if (new_user != null && password != null) {
            // MessageDigest.isEqual compares every byte rather than stopping at the first
            // difference.
            if (MessageDigest.isEqual(new_user.getPassword().getBytes(StandardCharsets.UTF_8),
                    hash(password, new_user.salt).getBytes(StandardCharsets.UTF_8))) {
                loggedInUser = new_user;
                return new_user;
            }
        }
        return null;
    }

    public static void logout() {
        loggedInUser = null;
    }

    public static User createInstance(String user, String pass, PriviledgeLevel level) {
        logger.log(Level.FINEST, "user {0}, level {1}", new Object[]{user, level});
        User new_user =  new User(user, pass, level);
        logger.log(Level.FINEST, "new User: {0} users: ", new Object[]{new_user, users});
        
        // With a duplicate name the first user stays registered, yet the new, unregistered object
        // is still returned.
        users.putIfAbsent(user, new_user);

        return new_user;
    }

    private User(String user, String pass, PriviledgeLevel level) {
        this.name = user;
        this.setPassword(pass);
        this.priviledgeLevel = level;
    }

    private static String hash(String password, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA256, 10000 iterations and 256-bit output gives 32 bytes, which
            // are 44 Base64 characters. A null password throws NullPointerException at
            // toCharArray.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return Base64.getEncoder().encodeToString(
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException ex) {
            // Wraps checked crypto errors in an unchecked exception, so callers, including the
            // constructor, need no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return true when the users were written to the file
     */
    public static boolean write(String filename) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(filename);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            // A new AES key is generated on each call and used to seal the users map before it is
            // written.
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            SecretKey key = keyGen.generateKey();
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            SealedObject sealedObject = new SealedObject((Serializable) users, cipher);
            oos.writeObject(sealedObject);
            // Pushes the object stream's buffer to fout before the finally block closes the file.
            oos.flush();
            return true;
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
        } catch (InvalidKeyException ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
            // Runs on both success and failure; only the file stream is closed here.
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
        return false;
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
     * @return the salted hash of the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        // A new salt on every call means the same password yields a different hash each time, and
        // hashes made with the old salt no longer verify.
        new SecureRandom().nextBytes(salt);
        this.password = hash(password, salt);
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
