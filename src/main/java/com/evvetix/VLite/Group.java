/*
 * Keeps a process-wide registry of named groups that can be linked into parent/child graphs and
 * walked depth first. Each group made with the name constructor adds itself to a static list and
 * to a name map, and createOrGetGroup, getGroupByName and clear work on these. Four sample groups
 * are registered when the class loads. addChild and addParent set both directions of a link, and
 * the iterator yields a group and then, in pre-order, everything below it.
 */
package com.evvetix.VLite;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Group implements Iterable<Group> {

    static final Logger LOGS = Logger.getLogger(Group.class.getName());

    public static List<Group> getGroupList() {
        return groupList;
    }

    /**
     * Insertion-ordered list of every group built with the name constructor; clear() empties it.
     */
    private static final List<Group> groupList = new ArrayList<>();

    /**
     * Maps each name to its group. A later group with the same name replaces the earlier entry
     * here, while both stay in groupList.
     */
    private static final Map<String, Group> groupsByName = new HashMap<>();

    private String name;

    private List<Group> parents;

    private List<Group> children;

    /**
     * A boxed flag that addChild unboxes; only the name constructor sets it to true, so it must be
     * set before addChild is called on a group built any other way.
     */
    private Boolean canHaveChildren;

    static {
        // Runs once at class load and registers Group 1, Group 2, Group 1.1 and Group 1.2, with
        // 1.1 and 1.2 as children of Group 1; a later clear() drops them.
        Group group1 = new Group("Group 1") {
        };
        new Group("Group 2") {
        };
        Group group11 = new Group("Group 1.1") {
        };
        Group group12 = new Group("Group 1.2") {
        };
        group1.addChild(group11);
        group1.addChild(group12);
    }
    
    public static Group getGroupByName(String groupName) {
        return groupsByName.getOrDefault(groupName, null);

    }
    
    public static final void clear() {
        groupList.clear();
        groupsByName.clear();
    }

    /**
     * The lookup runs before the empty-name check, so "" returns null even when a group named ""
     * exists. An unknown name creates and registers a plain Group, so later calls with that name
     * return the same object.
     */
    public static Group createOrGetGroup(String groupName) {

        Group group = Group.getGroupByName(groupName);
        if ("".equals(groupName)) {
            return null;
        }

        if (group == null) {
            group = new Group(groupName) {
            };
        }
        LOGS.log(Level.FINEST, MessageFormat.format("Group name: {0}", group));
        return group;
    }

    /**
     * Registers the new group in both groupList and groupsByName at once, so a subclass instance
     * is visible there before its own constructor finishes.
     */
    public Group(String groupName) {
        this.name = groupName;
        this.children = new ArrayList<>();
        this.parents = new ArrayList<>();
        canHaveChildren = true;
        groupList.add(this);
        groupsByName.put(groupName, this);

    }

    /**
     * Leaves name, both lists and canHaveChildren null and registers nothing; addChild, addParent
     * or the iterator on such a group throw NullPointerException.
     */
    public Group() {

    }

    public Boolean getCanHaveChildren() {
        return canHaveChildren;
    }

    public final void setCanHaveChildren(Boolean canHaveChildren) {
        this.canHaveChildren = canHaveChildren;
    }

    /**
     * Links both ways only when this group may have children and the child is not already listed;
     * otherwise it logs at FINEST and changes nothing.
     */
    public void addChild(Group child) {
        if (canHaveChildren) {
            if (!this.children.contains(child)) {
                this.children.add(child);
                child.parents.add(this);

            } else {
                LOGS.log(Level.FINEST, () -> {
                    return MessageFormat.format("Group {0} already has group {1} as child", this.getName(), child.getName());
                });
            }
        } else {

            LOGS.log(Level.FINEST, () -> {
                return MessageFormat.format("Object {0} cannot have children", this.getName());
            });
        }
    }

    
    /**
     * Checks only this group's parents list and ignores the parent's canHaveChildren, so it can
     * attach a child to a group whose addChild would refuse it.
     */
    public void addParent(Group parent) {
        if (!this.parents.contains(parent)) {
            this.parents.add(parent);
            parent.children.add(this);
        } else {
            LOGS.log(Level.FINEST, () -> {
                return MessageFormat.format("Group {0} already has group {1} as parent", this.getName(), parent.getName());
            });
        }
    }
    
   public String getDisplayName(){
      return "Video Wall: " + name;
   }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Group> getChildren() {
        return children;
    }

    public List<Group> getParents() {
        return parents;
    }

    /**
     * Passes the source to each direct child with vwActive set to false, whatever this call
     * received.
     */
    public void tuneIntoEndpoint(Endpoint source, Boolean vwActive) {
        this.getChildren().stream().forEach(g -> {
            g.tuneIntoEndpoint(source, false);
        });
    }

    public Boolean isDisplay() {
        return false;
    }

    @Override
    public String toString() {
        return "Group{"
                + " name=" + (this.getName() != null ? this.getName() : "<name is null>")
                + ", parent=" + (parents != null ? MessageFormat.format("{0} parents", parents.size()) : "<parents is null>")
                + ", children=" + (children != null ? MessageFormat.format("{0} children", children.size()) : "<groups is null>")
                + '}';
    }

    @Override
    public Iterator<Group> iterator() {
        return new TreeNodeIter(this);
    }

    /**
     * Pre-order walk that yields the starting node first and then each child's whole subtree
     * through that child's own iterator. A node reachable through two parents is yielded once per
     * path.
     */
    static class TreeNodeIter implements Iterator<Group> {

        private Group treeNode;
        private ProcessStages doNext;
        private Group next;
        private Iterator<Group> childrenCurNodeIter;
        private Iterator<Group> childrenSubNodeIter;

        enum ProcessStages {
            ProcessParent,
            ProcessChildCurNode,
            ProcessChildSubNode;
        }

        public TreeNodeIter(Group treeNode) {
            this.treeNode = treeNode;
            this.doNext = ProcessStages.ProcessParent;
            childrenCurNodeIter = treeNode.children.iterator();
        }

        /**
         * hasNext does the advancing and stores the element in next. Callers must call it exactly
         * once before each next(): a second call in a row skips an element, and next() without it
         * returns the previous value or null.
         */
        @Override
        public boolean hasNext() {
            if (doNext == ProcessStages.ProcessParent) {
                next = this.treeNode;
                doNext = ProcessStages.ProcessChildCurNode;
                return true;
            } else if (doNext == ProcessStages.ProcessChildCurNode) {
                if (childrenCurNodeIter.hasNext()) {
                    Group childDirect = childrenCurNodeIter.next();
                    childrenSubNodeIter = childDirect.iterator();
                    doNext = ProcessStages.ProcessChildSubNode;
                    // The recursive call lands in ProcessChildSubNode, where the sub-iterator's
                    // first hasNext yields the child itself.
                    return hasNext();
                } else {
                    // With doNext null, no branch matches, so every later call falls through and
                    // returns false.
                    doNext = null;
                    return false;
                }
            } else if (doNext == ProcessStages.ProcessChildSubNode) {
                if (childrenSubNodeIter.hasNext()) {
                    next = childrenSubNodeIter.next();
                    return true;
                } else {
                    next = null;
                    doNext = ProcessStages.ProcessChildCurNode;
                    return hasNext();
                }
            }
            return false;
        }

        @Override
        public Group next() {
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
