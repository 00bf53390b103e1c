/*
 * Serves the configuration page and its actions over HTTP. A GET with no action runs endpoint
 * discovery and forwards the list, with role counts, model counts and group lists, to the config
 * JSP. A POST dispatches on the action parameter to tune a decoder into an encoder, push firmware
 * to one or many endpoints, send a factory-default command or create a group. Firmware uploads are
 * built in sendPost and handed to Poster, which runs each one on a new thread through the one
 * shared HTTP client, while the shared handler rh logs each answer numbered by gcount. The
 * constructor copies the two bundled firmware images to local files that every upload reads, and
 * destroy closes the shared client.
 */
package com.evvetix.VLite;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The page view (GET) and every action (POST) arrive at this single path, and POST picks the
 * handler from the action parameter.
 */
@WebServlet(name = "ConfigurationServlet", urlPatterns = {"/config"})

public class ConfigurationServlet extends HttpServlet {
    
    
    // Shared lookup that the POST handlers use to turn a MAC address into an Endpoint; the config
    // and group actions also build their own instance, whose counts go to forwardConfig.
    EndpointService endpointService = new EndpointService();
    
    Logger logger = Logger.getLogger(getClass().getName());  
    
    // These are field initializers, so they run before the constructor body that copies them to
    // disk.
    URL fileURLE = this.getClass().getResource("/META-INF/resources/binaries/E4000_web.e4000");
    URL fileURLD = this.getClass().getResource("/META-INF/resources/binaries/D4000_web.d4000");
    // Relative paths, so the copies land in the process working directory; sendPost picks one of
    // them by the endpoint's role.
    final File intfileE;
    final File intfileD;
    
    // counts the answers to the uploads, which come in on the threads that Poster starts
    final AtomicInteger gcount = new AtomicInteger(1);

    // One pooled client shared by every upload thread, allowing at most 680 connections in total
    // and 5 per route, so a sixth concurrent upload to the same device waits for a free
    // connection.
    CloseableHttpClient httpclient = HttpClients.custom().setMaxConnTotal(680).setMaxConnPerRoute(5).build();
    
    Thread[] update_thread;
    
    // If either copy throws IOException the servlet instance is not created; each new instance
    // overwrites any earlier files of the same names.
    public ConfigurationServlet() throws IOException {
        // Extract the bundled firmware images to local files for upload
        intfileE = new File("firmware_E");
        FileUtils.copyURLToFile(fileURLE, intfileE);
        intfileD = new File("firmware_D");
        FileUtils.copyURLToFile(fileURLD, intfileD);
    } 
    
      // Runs on the upload thread once a device answers. It logs the answer, then turns any status
      // of 300 or above, or a reply with no body, into an exception that Poster's catch logs; the
      // returned string is discarded by Poster.
      ResponseHandler<String> rh = new ResponseHandler<String>() {

            @Override
            public String handleResponse(
                    final HttpResponse response) throws IOException {
                StatusLine statusLine = response.getStatusLine();
                HttpEntity entity = response.getEntity();
                // getAndIncrement returns the old value, so after gcount.set(1) the answers are
                // logged as Count 1, 2, 3 in the order they arrive, which need not be the order
                // they were sent.
                logger.log(Level.INFO,MessageFormat.format("Got: {0} Count: {1}",  response.toString(), gcount.getAndIncrement()));
                // For example, a 401 from rejected credentials or a 302 redirect both throw here,
                // while a 200 goes on to the body check.
                if (statusLine.getStatusCode() >= 300) {
                    throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                }
                if (entity == null) {
                    throw new ClientProtocolException("Response contains no content");
                }
                return response.toString();
           }

       };
        
        
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    
        String action = req.getParameter("action");
     
        EndpointService eps = new EndpointService();
        
        
        // A request that carries any action value gets no forward and so an empty response.
        if(action != null)
        {
            // No GET actions are handled
        
        } else {
            // The logger is a field obtained by class name, so this level stays raised for every
            // later request as well.
            logger.setLevel(Level.FINEST); 
            
            // Discovery runs again on every plain page load before the result is rendered.
            List<Endpoint> result = eps.discoverEndpoints();
                    
                    forwardListEndpoints(req, resp, result, eps);
            
            
        }
   }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    
        String action = req.getParameter("action");
        
        logger.log(Level.INFO, "Action: {0}", action);
        // A POST without an action returns an empty response; an action value that matches no case
        // below ends the same way.
        if (action == null) return;

        switch (action) {
            case "config":
                configEndpointAction(req, resp);
                break;
            case "update":
                updateEndpointAction(req, resp);
                break;
            case "update_many":
                updateManyEndpointAction(req, resp);
                break;
            case "default":
                defaultEndpointAction(req, resp);
                break;
            case "addGroup":
                addGroupAction(req, resp);
        }
        
    }
    
    // Lists the endpoints that searchEndpointsByName returns for the endpointName parameter and
    // renders them through the same path as the GET page.
    private void searchEndpointByName(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String endpointName = req.getParameter("endpointName");
        
        EndpointService eps = new EndpointService();
        
        List<Endpoint> result = eps.searchEndpointsByName(endpointName);
        
        forwardListEndpoints(req, resp, result, eps);
    }
    
    // Both MACs are resolved through the shared endpointService before tuning. Any exception,
    // including a failed lookup, becomes the message in result rather than an HTTP error, and the
    // page is rendered either way.
    private void configEndpointAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String encoderMac = req.getParameter("encoder");
        String decoderMac = req.getParameter("decoder");
        
        EndpointService eps = new EndpointService();
        
        logger.log(Level.FINEST,"Encoder: {0} Decoder: {1}", new Object[]{encoderMac, decoderMac});
        String result = "Tuning endpoint " + decoderMac + " into endpoint " + encoderMac;
        
        try {
            Endpoint decoder = endpointService.getEndpointByMacAddress(decoderMac);
            Endpoint encoder = endpointService.getEndpointByMacAddress(encoderMac);
         
            // If a lookup returned null, the toString call throws here, before tuning, and the
            // catch turns it into the failure message.
            logger.log(Level.FINEST,"Encoder: {0} Decoder: {1}", new Object[]{encoder.toString(), decoder.toString()});
            
            decoder.tuneIntoEndpoint(encoder, true);
            
        } catch (Exception ex) {
            System.out.println("Exception: " + ex);
            result = "Could not tune endpoint " + decoderMac + " into endpoint " + encoderMac + ": " + ex.getMessage();
        }
        
        forwardConfig(req, resp, result, eps);
    }
    
    // Logs the current thread name and then blocks that thread for 7.7 seconds; an interruption is
    // logged as severe.
    private void tester(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
        logger.log(Level.INFO,"Thread: {0}\n", Thread.currentThread().getName());

        try {
            Thread.sleep(7700);
        } catch (Exception ex) {
            Logger.getLogger(ConfigurationServlet.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        
    }

    // Starts one firmware upload to the endpoint named by uid. On success nothing is written to
    // the response, because the upload continues on its own thread; a lookup or setup failure is
    // answered with 400 and the exception text.
    private void updateEndpointAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
        String endpointMac = req.getParameter("uid");
        
        String count = req.getParameter("count");
        
        String password = MainJFrame.PASSWORD;
        
        String result = "Sending Update.";
        boolean post = true;
        EndpointService eps = new EndpointService();
        
        String credentials = "admin:" + password;
        // Basic authentication token: the user admin joined to the password by a colon, Base64
        // encoded, and sent by sendPost in the Authorization header.
        String auth = Base64.getEncoder().encodeToString(credentials.getBytes());
        
        if(post) {
            try {
                Endpoint endpoint = endpointService.getEndpointByMacAddress(endpointMac);
                
                    // sendPost parses count, so a missing or non-numeric count throws there and is
                    // answered with 400.
                    sendPost(endpoint, count, auth);
            } catch (Exception ex) {
                System.out.println("Exception: " + ex);
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No update sent: " + ex);
            }
        }
    }
    
    // Uploads firmware to the endpoints named uid_1 through uid_count in turn, each upload on its
    // own thread. A failure for one endpoint is printed and the loop moves on to the next, and the
    // client gets an empty response either way.
    private void updateManyEndpointAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
        String count = req.getParameter("count");
        
        String password = MainJFrame.PASSWORD;
        
        String result = "Sending Updates.";
        boolean post = true;
        EndpointService eps = new EndpointService();
        
        String credentials = "admin:" + password;
        String auth = Base64.getEncoder().encodeToString(credentials.getBytes());
        
        logger.log(Level.INFO,"Count: {0}", count);
        
        // A missing or non-numeric count throws NumberFormatException here, before any upload
        // starts, and it is not caught in this method.
        int mcount = Integer.parseInt(count);
        
        // Resets the shared counter so that rh numbers this batch's answers starting from 1.
        gcount.set(1);
        
        for(int ep=1; ep <= mcount; ep++) {
            logger.log(Level.INFO, "EP#: {0}", ep);
            String endpointMac = req.getParameter("uid_"+ep);
            logger.log(Level.INFO, "UID: {0}", endpointMac);
        
            if(post) {
                try {
                    Endpoint endpoint = endpointService.getEndpointByMacAddress(endpointMac);
                
                    // The loop index is passed as count, so it always parses; with count=3 the
                    // uploads go to uid_1, uid_2 and uid_3 and are logged as Count 1, 2 and 3.
                    sendPost(endpoint, Integer.toString(ep), auth);
                    // Pauses 20 ms after starting each upload, so three endpoints keep this loop
                    // busy for about 60 ms; the uploads themselves run at the same time.
                    Thread.sleep(20);  
                } catch (Exception ex) {
                    System.out.println("ExceptionE: " + ex);
                }
            }
        }
    }
                
    
    // Sends a factory-default command to the endpoint named by uid. A failure, including a failed
    // lookup, is answered with 400, while success leaves the response empty.
    private void defaultEndpointAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
        String endpointMac = req.getParameter("uid");
        
        String count = req.getParameter("count");
        
        EndpointService eps = new EndpointService();
        
        try {
            
            Endpoint endpoint = endpointService.getEndpointByMacAddress(endpointMac);
            
            sendDefault(endpoint, count);
            
        } catch (Exception ex) {
            System.out.println("Exception: " + ex);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No factory default sent: " + ex);
        }
        
        String result = "Make the result mean something!";
    }
                
  // Passes newGroupName to Group.createOrGetGroup, logs the returned group and renders the config
  // page with a fixed message.
  private void addGroupAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
        String name = req.getParameter("newGroupName");
        
        Group group = Group.createOrGetGroup(name);
        
        EndpointService eps = new EndpointService();
        
        logger.log(Level.FINEST, "Group: {0}", group);
        
        String result = "Make the result mean something!";
        
        
        forwardConfig(req, resp, result, eps);
  }

    @Override
    public void destroy() {
        try {
            // Called when the container removes the servlet; this is the only place the shared
            // pooled client is closed.
            httpclient.close();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
                
    
    // Chooses the upload endpoint from the device's firmware version, builds an authenticated POST
    // that carries the matching image, and hands it to Poster. It returns as soon as the thread
    // starts, so failures on the wire never reach the caller.
    private void sendPost(Endpoint endpoint, String count, String auth) throws Exception {
        
        int nCount;
        
        // A non-numeric count throws NumberFormatException here, before any request is built.
        nCount = Integer.parseInt(count);
        
        // Firmware 1.8.53 and newer accept a multipart upload through handler.cgi
        int new_method = endpoint.compareFwVersion("1.8.53");
        
        String url;
        
        // A result of zero or more selects handler.cgi, and a negative result falls back to
        // upload_fw.cgi.
        if(new_method >= 0) {
            url = "http://"+endpoint.getIpAddress() + "/cgi-bin/handler.cgi";
        } else {
            url = "http://"+endpoint.getIpAddress() + "/cgi-bin/upload_fw.cgi";
        }
        
        int xit = 0;

            if(xit != 1){
                    HttpPost post = new HttpPost(url);

                    post.setHeader("Authorization", "Basic "+auth);

            // Multipart form with a CMD text field and a file part chosen by role; an endpoint
            // that reports as both roles gets two file parts, and one that reports as neither gets
            // none.
            if(new_method >= 0) {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addTextBody("CMD", "UPDATE_FIRMWARE");
                if(endpoint.isEncoder()) builder.addPart("file", new FileBody(intfileE));
                if(endpoint.isDecoder()) builder.addPart("file", new FileBody(intfileD));
                post.setEntity(builder.build());
            } else {
                // Raw-body upload: encoders get the E image, and every other endpoint gets the D
                // image, sent as application/binary.
                FileEntity fileentity = null;
                if(endpoint.isEncoder()) fileentity = new FileEntity(intfileE);
                else fileentity = new FileEntity(intfileD);
                fileentity.setContentType("application/binary");
                post.setEntity(fileentity);
            }
                    logger.log(Level.INFO,MessageFormat.format("Executing POST: {0} Count: {1}\n\n\n", post.toString(), count));

                    // Returns at once; rh handles the device's answer on the new thread.
                    Poster(httpclient, post);
            }
        
      }
    
    // Starts one new thread per upload, outside any pool. Executing with a response handler lets
    // the client consume the entity and release the connection back to the pool, and any failure
    // is logged as severe.
    private void Poster(CloseableHttpClient client, HttpPost post) {
            // Run the upload on its own thread so the request returns immediately
            new Thread(() -> {
                
            
            try {
                    client.execute(post, rh);
            } catch (Exception ex) {
                 Logger.getLogger(ConfigurationServlet.class.getName()).log(Level.SEVERE, null, ex);
            }
        
        }).start();
    }
    
    // Builds a key=value command bounded by CMD=START and CMD=END and addressed to all units, then
    // sends it through sendAPICommand. Devices whose version compares at zero or above get
    // UNIT.-prefixed keys, and older ones get FACTORY.DEFAULT and REBOOT.
    private void sendDefault(Endpoint endpoint, String count) throws Exception {
        
       int new_method = endpoint.compareFwVersion("2.3.53");
        if(new_method >= 0) {
            String apiCommand = "CMD=START&UNIT.ID=ALL&";
             apiCommand += "UNIT.FACTORY_DEFAULT=TRUE&UNIT.REBOOT=TRUE&";
             apiCommand += "CMD=END";
             endpoint.sendAPICommand(apiCommand);
             // count is logged as received and may be null, because defaultEndpointAction passes
             // the raw parameter.
             logger.log(Level.FINEST,"Factory Default sent to: {0} Count: {1}\n", new Object[]{endpoint.getIpAddress(), count});
        } else {
             String apiCommand = "CMD=START&UNIT.ID=ALL&";
             apiCommand += "FACTORY.DEFAULT=TRUE&REBOOT=TRUE&";
             apiCommand += "CMD=END";
             endpoint.sendAPICommand(apiCommand);
             logger.log(Level.FINEST,"Factory Default sent to: {0} Count: {1}\n", new Object[]{endpoint.getIpAddress(), count});
        }
   }

    
// Fills the attributes the config JSP reads, then forwards to it: login name, product strings,
// server version, host address, the endpoint list, role counts and one count per model, with each
// model key also used as its attribute name. It also builds three group views from
// Group.getGroupList.
private void forwardListEndpoints(HttpServletRequest req, HttpServletResponse resp, List endpointList, EndpointService eps) throws ServletException, IOException {
        
        String nextJSP = "/jsp/config.jsp";
     
        req.setAttribute("loggedInUser",  User.getLoggedInUser().getName());
        req.setAttribute("pString", MainJFrame.productString);
        req.setAttribute("vString", VersionService.getServerVersion());
        req.setAttribute("sString", NetworkService.getSelectedHostAddress());
        req.setAttribute("websiteString", MainJFrame.websiteString);
        req.setAttribute("imageString", MainJFrame.imageString);
        
        req.setAttribute("password", MainJFrame.PASSWORD);
        
        req.setAttribute("endpointList", endpointList);
       
        req.setAttribute("numEncoders", eps.encoderCount());
        req.setAttribute("numDecoders", eps.decoderCount());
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
        
        // message is set only when an update is possible; otherwise the attribute is absent.
        if(VersionService.firmwareUpdatePossible()) req.setAttribute("message", VersionService.getUpdateMessage());
        
        // vmessage is set only when at least one endpoint counts as unvisified; a count of zero
        // leaves it absent.
        if(eps.unvisifiedCount()>0){
            req.setAttribute("vmessage", "Unit(s) in yellow need visification!!!!!");
            logger.log(Level.INFO, "Unvisified: {0}", eps.unvisifiedCount());
        }
        
        // Names of every group, in the order getGroupList returns them.
        List<String> groupListNames = Group.getGroupList().stream()
        .map(g -> g.getName())
                .collect(Collectors.toList());
        
        req.setAttribute("groupListNames", groupListNames);
        
        // Only groups that currently have at least one child.
        List<Group> groupList = Group.getGroupList().stream()
                .filter(g -> g.getChildren().size() > 0)                
                .collect(Collectors.toList());
                req.setAttribute("groupList", groupList);        
        
        List<Group> groupListAll = Group.getGroupList();  
                req.setAttribute("groupListAll", groupListAll);
          
                // Groups whose getCanHaveChildren is true, whether or not they have children yet.
                List<Group> groupListCanHaveChildren = Group.getGroupList().stream()
                .filter(g -> g.getCanHaveChildren())                
                .collect(Collectors.toList());
                req.setAttribute("groupListCanHaveChildren", groupListCanHaveChildren);
        
        // forward hands rendering of this same request to the JSP and requires that the response
        // has not been committed yet.
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextJSP);
        dispatcher.forward(req, resp);
        
    }
    
    
     // Renders the same JSP after an action, with the outcome under text. It sets fewer attributes
     // than forwardListEndpoints, with no endpoint list, server version, host address, group names
     // or filtered group lists, and fewer model counts, so the page finds those absent.
     private void forwardConfig(HttpServletRequest req, HttpServletResponse resp, String result, EndpointService eps) throws ServletException, IOException {
        
       String nextJSP = "/jsp/config.jsp";
     
        req.setAttribute("loggedInUser",  User.getLoggedInUser().getName());
        req.setAttribute("pString", MainJFrame.productString);
        req.setAttribute("websiteString", MainJFrame.websiteString);
        req.setAttribute("imageString", MainJFrame.imageString);
        
        req.setAttribute("password", MainJFrame.PASSWORD);
        
        req.setAttribute("text", result);
        req.setAttribute("groupListAll", Group.getGroupList());
        req.setAttribute("numEncoders", eps.encoderCount());
        req.setAttribute("numDecoders", eps.decoderCount());
        req.setAttribute("D4000", eps.modelCount("D4000"));
        req.setAttribute("D4100", eps.modelCount("D4100"));
        req.setAttribute("DuetD", eps.modelCount("DuetD"));
        req.setAttribute("DuetD-2", eps.modelCount("DuetD-2"));
        req.setAttribute("MV4D", eps.modelCount("MV4D"));
        req.setAttribute("E4000", eps.modelCount("E4000"));
        req.setAttribute("E4100", eps.modelCount("E4100"));
        req.setAttribute("DuetE", eps.modelCount("DuetE"));
        req.setAttribute("DuetE-WP", eps.modelCount("DuetE-WP"));
        req.setAttribute("DuetE-WP-BT", eps.modelCount("DuetE-WP-BT"));
        req.setAttribute("DuetE-WP-H", eps.modelCount("DuetE-WP-H"));
        req.setAttribute("DuetE-2", eps.modelCount("DuetE-2"));
        req.setAttribute("MV4E", eps.modelCount("MV4E"));
        
        // The substring test is case-sensitive: a result containing INVALID sets umessage, but
        // lowercase invalid does not.
        if(result.contains("INVALID")) req.setAttribute("umessage", "Cannot Not Update. Visify INVALID!!!!!");
        
        if(VersionService.firmwareUpdatePossible()) req.setAttribute("message", VersionService.getUpdateMessage());
        
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextJSP);
        dispatcher.forward(req, resp);
    }
    
 
}
