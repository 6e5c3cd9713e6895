/*
 * Checks the hmi grouping models through the engine from HmiEngine.meta(). View groups nest at
 * most six deep and sort by their sort field. Gallery groups keep a computed level of at most
 * three. Neither kind can be deleted while a file sits anywhere below it, or be moved under its
 * own branch. Favourites are toggled per user into a single row, and the local-topic file id is
 * written and read back through the shipped hmi_config row. Names carry the shared RUN suffix so
 * that searches by RUN find only this run's rows.
 */
package com.lanrilor.iiot.apps.hmi;

import static com.lanrilor.iiot.apps.hmi.HmiEngine.RUN;
import static com.lanrilor.iiot.apps.hmi.HmiEngine.list;
import static com.lanrilor.iiot.apps.hmi.HmiEngine.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 3 (hmi): view groups, gallery and gallery groups, favourites, the default local-topic file. */
class HmiGroupsTest {

    /**
     * Creates a row from alternating key and value arguments through HmiEngine.map and returns its
     * id, so each fixture reads as one record.
     */
    private static String create(RecordSet rs, Object... kv) {
        return rs.create(map(kv)).getId();
    }

    @Test
    void viewGroupTreeDepthDeleteAndOrder() {
        Meta meta = HmiEngine.meta();
        RecordSet groups = meta.get("iiot_hmi_view_group");
        String top = create(groups, "name", "vg_top_" + RUN, "sort", 2);
        String parent = top;
        // Builds a chain of five more groups, each under the previous one, so top plus the loop
        // make six levels and parent ends as the sixth.
        for (int i = 2; i <= 6; i++) {
            parent = create(groups, "name", "vg_" + i + "_" + RUN, "parent_id", parent, "sort", 1);
        }
        String deep = parent;
        // A seventh level is refused with UserException, so six is the deepest a view group may
        // sit.
        assertThrows(UserException.class, () -> groups.create(map("name", "vg_7_" + RUN, "parent_id", deep)));

        // Fetches every view group whose name contains RUN, up to 100; top is the only one with
        // sort 2 and the rest have sort 1, so ordering by sort must place it last.
        List<Map<String, Object>> sorted = groups.search(Filter.like("name", RUN), list("name", "sort"), 100, 0, null);
        assertEquals("vg_top_" + RUN, sorted.get(sorted.size() - 1).get("name"), "sorted by sort");

        // a view file in the deepest group keeps the whole branch from being deleted
        String file = meta.get("iiot_hmi_file").create(map("name", "vgf_" + RUN, "parent_id", deep)).getId();
        // The file sits five levels below top, so the refusal shows that deleting a group looks
        // through all of its descendants, not just its direct children.
        assertThrows(UserException.class, () -> groups.browse(top).delete());
        meta.get("iiot_hmi_file").browse(file).delete();
        // With the file gone, the deepest group deletes and reports true, and the count of zero
        // confirms the row no longer exists.
        assertTrue(groups.browse(deep).delete());
        assertEquals(0, groups.count(Filter.equal("id", deep)));
    }

    @Test
    void galleryGroupLevelsSeedsAndMountedFiles() {
        Meta meta = HmiEngine.meta();
        RecordSet groups = meta.get("iiot_hmi_gallery_group");
        // Only the top group is given a level; the children get 2 and 3 from their parents.
        String l1 = create(groups, "name", "gg1_" + RUN, "level", 1);
        String l2 = create(groups, "name", "gg2_" + RUN, "parent_id", l1);
        String l3 = create(groups, "name", "gg3_" + RUN, "parent_id", l2);
        assertEquals(3, ((Number) groups.browse(l3).get("level")).intValue());
        // A fourth level under l3 is refused, so gallery groups stop at three.
        assertThrows(UserException.class, () -> groups.create(map("name", "gg4_" + RUN, "parent_id", l3)));

        // moving a group recomputes its level
        groups.browse(l3).update(map("id", l3, "parent_id", l1));
        assertEquals(2, ((Number) groups.browse(l3).get("level")).intValue());
        // An empty parent_id counts as no parent and puts the group back at level 1.
        groups.browse(l3).update(map("id", l3, "parent_id", ""));
        assertEquals(1, ((Number) groups.browse(l3).get("level")).intValue());

        // the seed groups ship with hmi (top level) and are protected
        for (String seed : list("default_gallery_group", "hmi_gallery_group_2d", "hmi_gallery_group_3d")) {
            // Each seed group refuses deletion even though nothing created by this test sits under
            // it.
            assertThrows(UserException.class, () -> groups.browse(seed).delete(), seed);
        }
        // A group under the 2d seed gets level 2, which shows that the seed itself is at level 1.
        String under2d = create(groups, "name", "gg2d_" + RUN, "parent_id", "hmi_gallery_group_2d");
        assertEquals(2, ((Number) groups.browse(under2d).get("level")).intValue());
        assertTrue(groups.browse(under2d).delete());

        // a gallery file under a child group keeps the parent from being deleted
        RecordSet gallery = meta.get("iiot_hmi_gallery");
        // The picture sits under l2, a child of l1, so the refusal of l1's delete counts files
        // held by its child groups too.
        String pic = create(gallery, "name", "pic_" + RUN, "parent_id", l2, "file_id", "f_" + RUN, "file_type", "1");
        assertThrows(UserException.class, () -> groups.browse(l1).delete());
        gallery.browse(pic).delete();
        assertTrue(groups.browse(l1).delete());
    }

    @Test
    void groupsCannotMoveUnderThemselvesTheirChildrenOrPastTheirDepth() {
        RecordSet groups = HmiEngine.meta().get("iiot_hmi_gallery_group");
        String top = create(groups, "name", "ggc1_" + RUN, "level", 1);
        String child = create(groups, "name", "ggc2_" + RUN, "parent_id", top);
        String grandchild = create(groups, "name", "ggc3_" + RUN, "parent_id", child);
        // Moving top under its own child would form a cycle, so the move is refused.
        assertThrows(UserException.class, () -> groups.browse(top).update(map("id", top, "parent_id", child)));
        String other = create(groups, "name", "ggc4_" + RUN, "level", 1);
        // other would land at level 4 under grandchild, one past the gallery limit of three, so
        // this move is refused for depth.
        assertThrows(UserException.class, () -> groups.browse(other).update(map("id", other, "parent_id", grandchild)));

        RecordSet views = HmiEngine.meta().get("iiot_hmi_view_group");
        String vTop = create(views, "name", "vgc1_" + RUN, "sort", 1);
        String vChild = create(views, "name", "vgc2_" + RUN, "parent_id", vTop, "sort", 1);
        // View groups apply the same rule against moving a group under its own child.
        assertThrows(UserException.class, () -> views.browse(vTop).update(map("id", vTop, "parent_id", vChild)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void favouritesAndLocalTopicFile() {
        Meta meta = HmiEngine.meta();
        RecordSet fav = meta.get("iiot_hmi_favorites");
        String user = "fav_" + RUN;
        // hmiFavorites takes the user, the item id, the kind, and true to add or false to remove.
        fav.call("hmiFavorites", user, "pic1", "gallery", true);
        fav.call("hmiFavorites", user, "pic2", "gallery", true);
        // Adding pic2 a second time leaves a single entry, so each list behaves as a set.
        fav.call("hmiFavorites", user, "pic2", "gallery", true);
        fav.call("hmiFavorites", user, "v1", "view", true);
        fav.call("hmiFavorites", user, "pic1", "gallery", false);
        // All calls for one user land in a single row, whose contain_map holds one list per kind.
        List<Map<String, Object>> rows = fav.search(Filter.equal("user_id", user), list("contain_map"), 10, 0, null);
        assertEquals(1, rows.size());
        // The JSON round trip turns contain_map, whatever type the search returns, into a map
        // whose values compare equal to plain lists.
        Map<String, Object> contain = JSON.parseObject(JSON.toJSONString(rows.get(0).get("contain_map")));
        // pic1 was added and then removed, leaving only pic2.
        assertEquals(list("pic2"), contain.get("gallery"));
        assertEquals(list("v1"), contain.get("view"));

        // the default local-topic file is kept in the configuration row hmi_config that hmi's start ships
        RecordSet config = meta.get("iiot_hmi_config");
        assertEquals(1, config.count(Filter.equal("id", "hmi_config")));
        // setLocalTopicFileId writes into that row, and getLocalTopicFileId reads the same value
        // back.
        config.call("setLocalTopicFileId", "topic_" + RUN);
        assertEquals("topic_" + RUN, config.call("getLocalTopicFileId"));
    }
}
