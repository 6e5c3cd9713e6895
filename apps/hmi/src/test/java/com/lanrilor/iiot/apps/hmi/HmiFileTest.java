package com.lanrilor.iiot.apps.hmi;

import static com.lanrilor.iiot.apps.hmi.HmiEngine.RUN;
import static com.lanrilor.iiot.apps.hmi.HmiEngine.list;
import static com.lanrilor.iiot.apps.hmi.HmiEngine.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1 (hmi): view files, their grants per user and per role, and what each caller sees. */
class HmiFileTest {
    /**
     * Every id carries RUN, so rows left by earlier runs never match these tests' filters.
     */
    static final String ADMIN_ROLE = "role_admin_" + RUN;
    static final String ROLE_A = "role_a_" + RUN;
    static final String ROLE_B = "role_b_" + RUN;
    static final String U1 = "u1_" + RUN;
    static final String U2 = "u2_" + RUN;
    static final String U3 = "u3_" + RUN;

    /**
     * These users and roles are made once and shared by every test, so each test that changes
     * grants works on its own file.
     */
    @BeforeAll
    static void usersAndRoles() {
        Meta meta = HmiEngine.meta();
        String tenant = "tenant_" + RUN;
        meta.get("rbac_role").create(Arrays.asList(
                map("id", ADMIN_ROLE, "name", "管理员", "is_admin", true, "tenant_id", tenant),
                map("id", ROLE_A, "name", "A", "is_admin", false, "tenant_id", tenant),
                map("id", ROLE_B, "name", "B", "is_admin", false, "tenant_id", tenant)));
        meta.get("rbac_user").create(Arrays.asList(
                map("id", U1, "login", U1, "name", "一", "tenant_id", tenant),
                map("id", U2, "login", U2, "name", "二", "tenant_id", tenant),
                map("id", U3, "login", U3, "name", "三", "tenant_id", tenant)));
    }

    private static String createFile(Meta meta, String name) {
        // All files share one parent group for the run. The grants come from the Meta passed in,
        // which acts as the creator.
        return meta.get("iiot_hmi_file").create(map("name", name, "parent_id", "grp_" + RUN, "type", "2D")).getId();
    }

    /**
     * These are the ids of this run's files that the caller bound in the given Meta may see. The
     * like filter on RUN keeps other runs out, and 100 rows leaves room for all of them.
     */
    private static Set<String> visibleIds(Meta meta) {
        Set<String> ids = new HashSet<>();
        for (Map<String, Object> row : meta.get("iiot_hmi_file").search(Filter.like("name", RUN), list("id"), 100, 0, null)) {
            ids.add(row.get("id").toString());
        }
        return ids;
    }

    @Test
    void createGivesCreatorGrantsAndVisibilityFollowsThem() {
        String id = createFile(HmiEngine.user(U1, ROLE_A), "vis_" + RUN);
        // The grants are read through the engine's admin, so the read does not depend on what the
        // creator may see.
        Map<String, Object> row = HmiEngine.meta().get("iiot_hmi_file").browse(id).read(list("user_ids", "role_ids")).get(0);
        assertEquals(list(U1), row.get("user_ids"));
        assertEquals(list(ROLE_A), row.get("role_ids"));

        // Each user() call rebinds the thread's Meta, so every check runs as the caller it names.
        assertTrue(visibleIds(HmiEngine.user(U1)).contains(id), "the creator");
        assertTrue(visibleIds(HmiEngine.user(U3, ROLE_A)).contains(id), "through the granted role");
        assertTrue(visibleIds(HmiEngine.user(U3, ADMIN_ROLE)).contains(id), "an admin role sees all");
        assertTrue(!visibleIds(HmiEngine.user(U2, ROLE_B)).contains(id), "neither granted nor admin");

        // update: ops 4 adds, 2 removes
        Meta u1 = HmiEngine.user(U1, ROLE_A);
        // U1 may drop itself from user_ids here, because U1 still sees the file through ROLE_A.
        u1.get("iiot_hmi_file").browse(id).update(map("id", id,
                "user_ids", Arrays.asList(Arrays.asList(4, U2), Arrays.asList(2, U1)),
                "role_ids", Arrays.asList(Arrays.asList(4, ROLE_B))));
        row = HmiEngine.meta().get("iiot_hmi_file").browse(id).read(list("user_ids", "role_ids")).get(0);
        assertEquals(list(U2), row.get("user_ids"));
        // Role ids keep their order: the role added by the update follows the one set at create.
        assertEquals(list(ROLE_A, ROLE_B), row.get("role_ids"));
        assertTrue(visibleIds(HmiEngine.user(U2)).contains(id));
        // An update of an id that names no file is a user error, not a silent no-op.
        assertThrows(UserException.class, () -> u1.get("iiot_hmi_file").call("update", map("id", "missing_" + RUN)));
    }

    /** A user without roles counts the files search shows: a file made without role grants is not counted. */
    @Test
    void countAgreesWithSearch() {
        // The creator has no roles, so the file gets no role grant and U3, with no roles either,
        // must not see it.
        createFile(HmiEngine.user(U1), "cnt_" + RUN);
        Meta u3 = HmiEngine.user(U3);
        RecordSet files = u3.get("iiot_hmi_file");
        assertEquals(0, files.search(Filter.like("name", "cnt_" + RUN), list("id"), 100, 0, null).size());
        // count must apply the same grant filter as search, so both answer zero.
        assertEquals(0L, files.count(Filter.like("name", "cnt_" + RUN)));
    }

    /** Through the endpoint a caller named by the context's uid has the roles of its rbac_user record. */
    @Test
    void searchAndCountThroughTheEndpointAnswerTheFilesOfTheCallersRoles() throws Exception {
        String caller = "u4_" + RUN;
        // The caller exists only as an rbac_user row holding ROLE_B. The endpoint takes its roles
        // from this row.
        HmiEngine.meta().get("rbac_user").create(map("id", caller, "login", caller, "role_ids", list(ROLE_B)));
        String id = createFile(HmiEngine.user(U1, ROLE_B), "rpc_" + RUN);
        // The endpoint's filter is a list of [field, op, value] triples in JSON.
        String filter = "\"filter\":[[\"name\",\"like\",\"rpc_" + RUN + "\"]]";
        assertEquals("[{\"id\":\"" + id + "\"}]", JSON.toJSONString(rpc(caller, "iiot_hmi_file", "search", filter + ",\"properties\":[\"id\"]").get("result")));
        assertEquals(1, rpc(caller, "iiot_hmi_file", "count", filter).get("result"));

        // only the host's superuser is the administrator, whom checkAuthorize lets through at once
        String args = "\"id\":\"missing_" + RUN + "\"";
        // The id names no file, so only the administrator shortcut can make this answer true.
        assertEquals(true, rpc("rbac_user_superuser", "iiot_hmi_file", "checkAuthorize", args).get("result"));
        // An ordinary caller gets an error object rather than a result, and its message is
        // compared exactly.
        assertEquals("暂无权限访问，请联系管理员", rpc(caller, "iiot_hmi_file", "checkAuthorize", args).getJSONObject("error").get("message"));
    }

    /** A create through the endpoint that the database refuses on one row stores none of its rows. */
    @Test
    void aCreateThatTheDatabaseRefusesStoresNone() throws Exception {
        // The second row's sort is not a number, so the database refuses it. The valid first row
        // must be rolled back along with it.
        JSONObject answer = rpc("rbac_user_superuser", "iiot_hmi_view_group", "create",
                "\"valuesList\":[{\"name\":\"vg_ok_" + RUN + "\",\"sort\":1},{\"name\":\"vg_bad_" + RUN + "\",\"sort\":\"x\"}]");
        assertTrue(answer.containsKey("error"), answer.toJSONString());
        // The % in the pattern matches both names, so zero means neither row was kept.
        assertEquals(0L, HmiEngine.meta().get("iiot_hmi_view_group").count(Filter.like("name", "vg_%_" + RUN)));
    }

    /**
     * Posts one JSON-RPC 2.0 call as the given uid. args is the inside of the args object, without
     * braces, and the port comes from startHttp.
     */
    private static JSONObject rpc(String uid, String model, String service, String args) throws Exception {
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_hmi\",\"model\":\"" + model + "\",\"service\":\""
                + service + "\",\"args\":{" + args + "},\"context\":{\"uid\":\"" + uid + "\"},\"tag\":\"master\"}}";
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HmiEngine.engine().startHttp() + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
        return JSON.parseObject(answer);
    }

    @Test
    void copySaveAndDeleteWithShareLinks() {
        Meta meta = HmiEngine.user(U1, ROLE_A);
        String name = "cp_" + RUN;
        String id = createFile(meta, name);
        RecordSet files = meta.get("iiot_hmi_file");

        // The copy is named with the suffix _副本 and keeps the original's parent group.
        assertEquals(true, files.call("copyHmiFile", id));
        List<Map<String, Object>> copies = files.search(Filter.equal("name", name + "_副本"), list("parent_id", "user_ids"), 10, 0, null);
        assertEquals(1, copies.size());
        assertEquals("grp_" + RUN, copies.get(0).get("parent_id"));
        assertThrows(UserException.class, () -> files.call("copyHmiFile", "missing_" + RUN));

        files.call("saveHmiFile", id, "file_" + RUN);
        files.call("saveLocalTopic", id, "topic_" + RUN);
        Map<String, Object> row = files.browse(id).read(list("file_id", "local_topic_id")).get(0);
        assertEquals("file_" + RUN, row.get("file_id"));
        assertEquals("topic_" + RUN, row.get("local_topic_id"));

        // deleting the file deletes its password-free links
        RecordSet links = meta.get("iiot_hmi_file_free");
        // The link is made straight on the model, with a date before the maximum, and is tied to
        // this file so the delete must take it too.
        links.create(map("file_id", id, "type", "2D", "network", "*", "date", "2037-01-01 00:00:00"));
        assertEquals(1, links.count(Filter.equal("file_id", id)));
        assertTrue(files.browse(id).delete());
        assertEquals(0, files.count(Filter.equal("id", id)));
        assertEquals(0, links.count(Filter.equal("file_id", id)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void grantsInBatchListsAndCheck() {
        String id = createFile(HmiEngine.user(U1, ROLE_A), "auth_" + RUN);
        Meta admin = HmiEngine.user(U3, ADMIN_ROLE);
        RecordSet files = admin.get("iiot_hmi_file");
        // Batch grants replace the files' user and role lists rather than adding to them, as the
        // check on U1 below shows.
        files.call("authorizeUserBatch", list(id), list(U2, U3));
        files.call("authorizeRoleBatch", list(id), list(ROLE_B));
        // A batch grant with an empty file list is refused.
        assertThrows(UserException.class, () -> files.call("authorizeUserBatch", list(), list(U2)));

        // The rows are ordered by id asc so that U2 comes before U3.
        List<Map<String, Object>> users = (List<Map<String, Object>>) files.call("getUserListInfo", id, new Filter(), list("id", "name"), 10, 0, "id asc");
        assertEquals(list(U2, U3), Arrays.asList(users.get(0).get("id"), users.get(1).get("id")));
        assertEquals(2L, ((Number) files.call("getUserListInfoCount", id, new Filter())).longValue());
        List<Map<String, Object>> roles = (List<Map<String, Object>>) files.call("getRoleListInfo", id, new Filter(), list("id"), 10, 0, null);
        assertEquals(1, roles.size());
        assertEquals(ROLE_B, roles.get(0).get("id"));
        assertEquals(1L, ((Number) files.call("getRoleListInfoCount", id, new Filter())).longValue());

        // U1 made the file but the batch grant replaced the lists: U1 no longer sees or opens it
        assertThrows(UserException.class, () -> HmiEngine.user(U1, ROLE_A).get("iiot_hmi_file").call("checkAuthorize", id));
        Meta u2 = HmiEngine.user(U2);
        assertEquals(true, u2.get("iiot_hmi_file").call("checkAuthorize", id));
        Meta engineAdmin = HmiEngine.meta();
        // The engine's own admin passes the check even for an id that names no file.
        assertEquals(true, engineAdmin.get("iiot_hmi_file").call("checkAuthorize", "missing_" + RUN));
    }
}
