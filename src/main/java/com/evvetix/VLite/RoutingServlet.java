/*
 * Serves the /routing page, which lists endpoints, displays and presets and accepts routing and
 * preset commands. A GET with no searchAction parameter gathers the sorted endpoints, displays and
 * presets and forwards them to routing.jsp. A POST picks a handler from the action parameter. The
 * route action tunes a display into a source endpoint and forwards a result message to the same
 * JSP. The preset actions call PresetService to write, recall or delete preset files and return
 * without forwarding. newPreset, savePreset and deletePreset each end with saveAllPresets, so the
 * shared preset list file matches memory.
 */
package com.evvetix.VLite;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RoutingServlet", urlPatterns = {"/routing"})
public class RoutingServlet extends HttpServlet {

    // One EndpointService and one PresetService serve every request this servlet instance handles.
    EndpointService endpointService = new EndpointService();
    PresetService presetService = new PresetService();

    Logger logger = Logger.getLogger(getClass().getName());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String action = req.getParameter("searchAction");
        if (action == null) {
            logger.setLevel(Level.FINEST);
            List<Endpoint> endpoints = endpointService.getSortedEndpoints();
            List<Group> displays = endpointService.getSortedDisplays();
            // The first call in the process also loads the preset list file.
            List<Preset> presets = presetService.getAllPresetsByIndex();

            forwardListEndpoints(req, resp, endpoints, displays, presets);
        } else {
            switch (action) {
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        logger.setLevel(Level.FINEST);
        String action = req.getParameter("action");
        // A missing action ends the request without forwarding anywhere; unknown values fall to
        // default and end the same way.
        if (action == null) return;

        switch (action) {
            case "route":
                logger.log(Level.FINEST, action);
                routeEndpointAction(req, resp);
                break;
            case "newPreset":
                logger.log(Level.FINEST, action);
                newPresetAction(req, resp);
                break;
            case "savePreset":
                logger.log(Level.FINEST, action);
                savePresetAction(req, resp);
                break;
            case "loadPreset":
                logger.log(Level.FINEST, action);
                recallPresetAction(req, resp);
                break;
            case "deletePreset":
                logger.log(Level.FINEST, action);
                deletePresetAction(req, resp);
                break;
            default:
                break;

        }
    }

    private void routeEndpointAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        String encoderMac = req.getParameter("encoder");
        // The decoder parameter is resolved as a display's unique name, not as a MAC address,
        // while encoder is resolved as a MAC.
        String decoderMac = req.getParameter("decoder");
        String result = "";

        logger.log(Level.FINEST, "Encoder: " + encoderMac + " Decoder: " + decoderMac);

        try {
            Group display = endpointService.getDisplayByUniqueName(decoderMac);
            Endpoint source = endpointService.getEndpointByMacAddress(encoderMac);

            logger.log(Level.FINEST, "Encoder: " + source.toString() + " Decoder: " + display.toString());

            // false is passed here, where loadPreset passes a preset's saved vwIsActive flag.
            display.tuneIntoEndpoint(source, false);
            result = "Tuning endpoint " + decoderMac + " into endpoint " + encoderMac;
        } catch (Exception ex) {
            System.out.println("Exception: " + ex);
            result = "Could not tune endpoint " + decoderMac + " into endpoint " + encoderMac + ": " + ex.getMessage();
        }

        forwardRouting(req, resp, result);

    }

    private void newPresetAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String pIndex = req.getParameter("presetindex");
        String pName = req.getParameter("presetname");

        // An existing preset at this index is reused and renamed by setName, so newPreset also
        // works as a rename.
        Preset test = Preset.createOrGetPreset(pIndex, pName);
        test.setName(pName);

        // The endpoint snapshot is written before the preset list. If presetFile rejects the
        // index, the list file is not rewritten, although the preset already exists in memory.
        presetService.savePreset(PresetService.getPresetFilePrefix(), pIndex);
        presetService.saveAllPresets(PresetService.getPresetsFileName());

        logger.log(Level.FINEST, MessageFormat.format("Index: {0} Name: {1} Preset: {2}", pIndex, pName, test.getName()));
    }

    private void savePresetAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        String pIndex = req.getParameter("presetindex");
        // Overwrites the snapshot for this index. Unlike newPresetAction, it creates no Preset
        // entry.
        presetService.savePreset(PresetService.getPresetFilePrefix(), pIndex);
        presetService.saveAllPresets(PresetService.getPresetsFileName());
    }

    private void recallPresetAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        String pIndex = req.getParameter("presetindex");
        // An invalid index throws IOException out of doPost. An unreadable class or an unknown
        // endpoint is only logged by loadPreset.
        presetService.loadPreset(PresetService.getPresetFilePrefix(), pIndex);
    }

    private void deletePresetAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        String pIndex = req.getParameter("presetindex");
        Preset.getPresetByIndex(pIndex);
        // saveAllPresets runs only after the deletion returns, so the list file reflects the
        // removal.
        presetService.deletePresetByIndex(PresetService.getPresetFilePrefix(), pIndex);
        presetService.saveAllPresets(PresetService.getPresetsFileName());

        logger.log(Level.FINEST, MessageFormat.format("Delete Preset Index: {0}", pIndex));
    }

    private void forwardListEndpoints(HttpServletRequest req,
            HttpServletResponse resp,
            List endpointList, List displayList, List presetList)
            throws ServletException, IOException {

        String nextJSP = "/jsp/routing.jsp";

        // A user must be logged in. User.getLoggedInUser returns null before login or after
        // logout, and getName would then throw.
        req.setAttribute("loggedInUser", User.getLoggedInUser().getName());
        req.setAttribute("pString", MainJFrame.productString);
        req.setAttribute("vString", VersionService.getServerVersion());
        req.setAttribute("sString", NetworkService.getSelectedHostAddress());
        req.setAttribute("websiteString", MainJFrame.websiteString);
        req.setAttribute("imageString", MainJFrame.imageString);
        req.setAttribute("password", MainJFrame.PASSWORD);
        req.setAttribute("endpointList", endpointList);
        req.setAttribute("displayList", displayList);
        req.setAttribute("presetList", presetList);

        RequestDispatcher dispatcher
                = getServletContext().getRequestDispatcher(nextJSP);
        dispatcher.forward(req, resp);
    }

    // Forwards to the same JSP as forwardListEndpoints but sets only the header attributes and the
    // result text, not the lists, version or host address.
    private void forwardRouting(HttpServletRequest req,
            HttpServletResponse resp,
            String result)
            throws ServletException, IOException {

        String nextJSP = "/jsp/routing.jsp";

        req.setAttribute("loggedInUser", User.getLoggedInUser().getName());
        req.setAttribute("pString", MainJFrame.productString);
        req.setAttribute("websiteString", MainJFrame.websiteString);
        req.setAttribute("imageString", MainJFrame.imageString);
        req.setAttribute("password", MainJFrame.PASSWORD);
        req.setAttribute("text", result);

        RequestDispatcher dispatcher
                = getServletContext().getRequestDispatcher(nextJSP);
        dispatcher.forward(req, resp);
    }
}
