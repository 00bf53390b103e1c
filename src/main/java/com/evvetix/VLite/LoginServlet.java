/*
 * Handles POSTs to /login for logging in and out, and answers every GET with the login page. A
 * successful login stores the User in a fresh session id, forwards to the configuration page with
 * endpoint and model counts, then restarts thumbnail polling. A failed login returns to the login
 * page. Logout clears the User state, stops polling and invalidates any session. The static
 * thumbnailService is shared by every request and session, so each login replaces the polling that
 * an earlier login started.
 */
package com.evvetix.VLite;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * LoginServlet implements doPost method to process posted requests from
 * login.jsp page. Handles login and logout actions.
 */
@WebServlet(name = "LoginServlet",
        urlPatterns = {"/login"})

public class LoginServlet extends HttpServlet {
    // Initialize logger
    static final Logger logger = Logger.getLogger("LoginServlet");
    
    static {
        // FINEST lets every log call in this class pass the logger's own level check; attached
        // handlers can still filter the output.
        logger.setLevel(Level.FINEST);
    }

    // One instance for the whole servlet, not one per session: each successful login stops and
    // replaces it, and logout stops it. It stays null until the first successful login.
    private static ThumbnailService thumbnailService;
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) 
                                                    throws ServletException, IOException {
        // A missing or unrecognised action forwards nowhere, so the response goes back with no
        // body.
        String action = request.getParameter("action");
        logger.log(Level.FINEST, "doPost action={0}", action);
        
        if (action != null) {
            switch (action) {
                case "login":
                    doLoginAction(request, response);
                    break;

                case "logout":
                    doLogoutAction(request, response);
                    break;
                    
                default:
                    // Do nothing
            }
        }
    }
        
    private void doLoginAction(HttpServletRequest request, HttpServletResponse response) 
                                                    throws ServletException, IOException {
        // Get username and password values posted from login.jsp page
        String username = request.getParameter("user");
        // Either parameter is null when it was not posted, and it is passed to User.login
        // unchanged.
        String password = request.getParameter("pass");
        logger.log(Level.FINEST, "POSTing username: {0}", username);
        
        // The user these credentials log in, or null when they are not valid
        User user = User.login(username, password);
        
        // The session is created even when the login fails, so a failed attempt still leaves a
        // session with the 30-minute timeout.
        HttpSession session = request.getSession(true);
        // Idle sessions end after 30 minutes
        session.setMaxInactiveInterval(30 * 60);
        
        if (user != null) {
            // Valid user is logged in. Set the session variable named user to logged in user
            logger.log(Level.FINEST, "User: {0} logged in. Privledge is {1}", 
                    new Object[]{user.getName(), user.getPriviledgeLevel().toString()});
            // A new session id at login, so that an id known before it is of no use after it
            request.changeSessionId();
            // The session keeps its attributes across changeSessionId, so storing the user here
            // puts it under the new id. It must be set before forwardListEndpoints, which reads
            // "user" back and casts it.
            session.setAttribute("user", user);
            
            // The configuration page is forwarded first, so endpoint discovery runs before polling
            // restarts below.
            forwardListEndpoints(request, response);
            // Poll the thumbnails of the endpoints that this login discovered
            if (thumbnailService != null) thumbnailService.stopThumbnails();
            thumbnailService = new ThumbnailService();
            thumbnailService.startThumbnails();
        } else {
            // Username or Password was incorrect. Return to the login page
            logger.log(Level.FINEST, "Username or Password incorrect. User is {0}", user);
            // user is always null on this path, so the log line shows null.
            forwardLogin(request, response);
        }
    }
    
    private void doLogoutAction(HttpServletRequest request, HttpServletResponse response) 
                                                    throws ServletException, IOException {
        // Logout loggedInUser
        if (User.getLoggedInUser() != null) {
          // Only logs the name; the check above keeps the second getLoggedInUser call from being
          // made on a null result.
          logger.log(Level.FINEST, "Logging OUT user {0}", User.getLoggedInUser().getName());  
        }
        
        User.logout();
        // The field is not cleared, so the next login calls stopThumbnails on this same instance
        // again before replacing it.
        if (thumbnailService != null) thumbnailService.stopThumbnails();
        // false returns null instead of creating a session just to invalidate it.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }

        forwardLogin(request, response);
    }
        
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
                                                    throws ServletException, IOException {
        logger.log(Level.FINEST, "doGet");
        
        // GET never processes credentials; it only renders the login page.
        forwardLogin(request, response);
    } 
    
    @Override
    public String getServletInfo() {
        return "Simple servlet for login page";
    }
    
    private void forwardLogin(HttpServletRequest req, HttpServletResponse resp) 
                                            throws ServletException, IOException {
        // Both the login page and the configuration page receive the same five branding
        // attributes, taken from MainJFrame statics and the version and network services.
        String nextJSP = "/jsp/login.jsp";
        req.setAttribute("pString", MainJFrame.productString);
        req.setAttribute("vString", VersionService.getServerVersion());
        req.setAttribute("sString", NetworkService.getSelectedHostAddress());
        req.setAttribute("websiteString", MainJFrame.websiteString);
        req.setAttribute("imageString", MainJFrame.imageString);
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextJSP);
        dispatcher.forward(req, resp);
    }
    
    @Deprecated
    private void forwardHome(HttpServletRequest req, HttpServletResponse resp) 
                                            throws ServletException, IOException {
        // Forwards with no request attributes, unlike forwardLogin and forwardListEndpoints.
        String nextJSP = "/index.jsp";
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextJSP);
        dispatcher.forward(req, resp);
    }
    
  private void forwardListEndpoints(HttpServletRequest req, HttpServletResponse resp) 
                                            throws ServletException, IOException {      
        // Must only be called after the session holds a "user" attribute, because the cast below
        // dereferences it without a check.
        String nextJSP = "/jsp/config.jsp";
        
        // service interfaces
        EndpointService eps = new EndpointService();
        req.setAttribute("loggedInUser", ((User) req.getSession().getAttribute("user")).getName());
        req.setAttribute("pString", MainJFrame.productString);
        req.setAttribute("vString", VersionService.getServerVersion());
        req.setAttribute("sString", NetworkService.getSelectedHostAddress());
        req.setAttribute("websiteString", MainJFrame.websiteString);
        req.setAttribute("imageString", MainJFrame.imageString);
        req.setAttribute("password", MainJFrame.PASSWORD);
        // discoverEndpoints runs before the count calls on the same eps instance, so every count
        // is read after this discovery.
        req.setAttribute("endpointList", eps.discoverEndpoints()); 
        req.setAttribute("numEncoders", eps.encoderCount());
        req.setAttribute("numDecoders", eps.decoderCount());
        // Each model name is both the attribute key and the argument to modelCount, so the page
        // reads a model's count under its own name.
        req.setAttribute("D4000", eps.modelCount("D4000"));
        req.setAttribute("D4100", eps.modelCount("D4100"));
        req.setAttribute("D4200", eps.modelCount("D4200"));
        req.setAttribute("DuetD", eps.modelCount("DuetD"));
        req.setAttribute("DuetD-2", eps.modelCount("DuetD-2"));
        req.setAttribute("MV4D", eps.modelCount("MV4D"));
        req.setAttribute("E4000", eps.modelCount("E4000"));
        req.setAttribute("E4100", eps.modelCount("E4100"));
        req.setAttribute("E4200", eps.modelCount("E4200"));
        req.setAttribute("DuetE", eps.modelCount("DuetE"));
        req.setAttribute("DuetE-WP", eps.modelCount("DuetE-WP"));
        req.setAttribute("DuetE-WP-BT", eps.modelCount("DuetE-WP-BT"));
        req.setAttribute("DuetE-WP-H", eps.modelCount("DuetE-WP-H"));
        req.setAttribute("E-WP", eps.modelCount("E-WP"));
        req.setAttribute("E-WP-BT", eps.modelCount("E-WP-BT"));
        req.setAttribute("E-WP-H", eps.modelCount("E-WP-H"));
        req.setAttribute("DuetE-2", eps.modelCount("DuetE-2"));
        req.setAttribute("MV4E", eps.modelCount("MV4E"));
        // The attribute is only set when an update is possible, so the page sees no "message"
        // otherwise.
        if (VersionService.firmwareUpdatePossible()) {
            req.setAttribute("message", VersionService.getUpdateMessage());
        }
        // Set only when at least one unit is counted as unvisified; otherwise "vmessage" is
        // absent.
        if (eps.unvisifiedCount() > 0) {
            req.setAttribute("vmessage", "Unit(s) in yellow need visification!!!!!");
        }
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextJSP);
        dispatcher.forward(req, resp);

    }
}
