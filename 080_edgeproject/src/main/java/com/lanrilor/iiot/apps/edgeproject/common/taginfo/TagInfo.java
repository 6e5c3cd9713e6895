/*
 * Tree-shaped data holder: the root has its own tags and groups, and each TagGroup can hold tags
 * and further TagGroups, so nesting depth has no fixed limit.
 */
package com.lanrilor.iiot.apps.edgeproject.common.taginfo;

import java.util.List;

public class TagInfo {

    public String Name;

    public String Description;

    public List<TagGroup> TagGroups;

    public List<Tag> Tags;

    public static class TagGroup {
        public String Name;

        public String Description;

        public List<Tag> Tags;

        public List<TagGroup> TagGroups;
    }

    /**
     * Leaf entry of the tree, with string fields only and no child lists.
     */
    public static class Tag {

        public String Name;

        public String Description;

        public String InitValue;

        public String ClassType;
    }
}
