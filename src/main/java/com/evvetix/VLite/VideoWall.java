package com.evvetix.VLite;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Class VideoWall - extends Group.
 * It manages a list of Endpoints intended for video wall. This list can be accessed
 * via getter and addEndpoint.
 *
 */
public class VideoWall extends Group {

    public VideoWall(String groupName){
        super(groupName);
        // A video wall holds endpoints in its own list rather than as child groups.
        this.setCanHaveChildren(false);
    }

    private final List<Endpoint> endpointList = new ArrayList<>();
    
    public List<Endpoint> getEndpointList(){
        return this.endpointList;
    }
    
    public void addEndpoint(Endpoint e){
        endpointList.add(e);
    }
    
    // Tunes every endpoint of the video wall into the source, each in its own
    // thread, and always tells them that they are part of a video wall.
    @Override
    public void tuneIntoEndpoint(Endpoint source, Boolean vwActive){
      // Each endpoint tunes in its own thread, which is started and never joined. The method
      // returns before tuning finishes, and vwActive is ignored in favour of true.
      for(Endpoint ep: endpointList){
        new Thread(() -> {
            ep.tuneIntoEndpoint(source, true);
        }).start();
      }
    }

    @Override
    public Boolean isDisplay(){
        return true;
    }
    
    public String getIpAddress() {
        // Returns IP Addr of the first device in videowall, or null while it has none
        return this.endpointList.isEmpty() ? null : this.endpointList.get(0).getIpAddress();
    }
    
    public static Group createOrGetGroup(String groupName){
        Group group = Group.getGroupByName(groupName);
        // A new wall is created only when no group has this name. An existing group is returned as
        // is, even if it is not a VideoWall.
        if (group == null) group = new VideoWall(groupName);
        LOGS.log(Level.FINEST, MessageFormat.format("Group name: {0}", group));
        return group;
    }
}
