/*
 * Plain data holder for a named tag tree: the root carries its own tags and nested groups, and
 * each group can again hold tags and further groups to any depth.
 */
package com.lanrilor.iiot.apps.edgeproject.common.taginfo;

import java.util.List;

public class TagInfo {
    public String Name;
    public String Description;
    public List<Tag> Tags;
    public List<TagGroup> TagGroups;

    /**
     * One tag entry; the initial value is untyped, while the limits are kept as strings.
     */
    public static class Tag {
        public String Name;
        public String Description;
        public String Unit;
        public Object InitValue;
        public String ClassType;
        public String MinValue;
        public String MaxValue;
    }

    public static class TagGroup {
        public String Name;
        public String Description;
        public List<Tag> Tags;
        public List<TagGroup> TagGroups;
    }
}
