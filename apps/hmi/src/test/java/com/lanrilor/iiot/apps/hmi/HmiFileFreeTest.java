/*
 * Exercises the password-free share links of model iiot_hmi_file_free through the engine that
 * HmiEngine.meta() returns. Links are made by the model's create call with a file id and a date,
 * then found again by their code. The stored status is "1" for a live link and "2" for an expired
 * one, and it is checked after create, after update and after a checkStatus run. The last test
 * also shows that a live code paired with its file yields the superuser's token. Names carry the
 * shared RUN suffix so that rows from different runs on one database do not collide.
 */
package com.lanrilor.iiot.apps.hmi;

import static com.lanrilor.iiot.apps.hmi.HmiEngine.RUN;
import static com.lanrilor.iiot.apps.hmi.HmiEngine.list;
import static com.lanrilor.iiot.apps.hmi.HmiEngine.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.hmi.model.main.HmiFileFree;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 2 (hmi): password-free share links, their expiry and the token they hand out. */
class HmiFileFreeTest {
    /**
     * Second-precision pattern used for dates a day or an hour away; the date-only test uses its
     * own day pattern instead.
     */
    private static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Creates one link by passing a one-element list to the model's create method and returns the
     * first code of the returned list, so each call yields exactly one new code for the given file
     * and date.
     */
    @SuppressWarnings("unchecked")
    private static String link(RecordSet links, String fileId, String date) {
        List<String> codes = (List<String>) links.call("create", Arrays.asList(map("file_id", fileId, "type", "2D", "network", "*", "date", date)));
        return codes.get(0);
    }

    private static Map<String, Object> byCode(RecordSet links, String code) {
        // Looks a link up by its code, asking for one row from offset 0, and takes that row; a
        // code with no row makes get(0) throw, which fails the calling test.
        return links.search(Filter.equal("code", code), list("id", "status", "date", "file_id", "file_name"), 1, 0, null).get(0);
    }

    @Test
    void createSearchAndExpiry() {
        Meta meta = HmiEngine.meta();
        String fileId = meta.get("iiot_hmi_file").create(map("name", "free_" + RUN, "parent_id", "grp_" + RUN,
                "user_ids", list("admin"))).getId();
        RecordSet links = meta.get("iiot_hmi_file_free");

        // Three links on the same file: one that expires tomorrow, one that expired yesterday, and
        // one dated beyond the allowed maximum.
        String live = link(links, fileId, LocalDateTime.now().plusDays(1).format(F));
        String past = link(links, fileId, LocalDateTime.now().minusDays(1).format(F));
        String always = link(links, fileId, "2099-01-01 00:00:00");
        // A generated code has 32 characters.
        assertEquals(32, live.length());
        assertEquals("1", byCode(links, live).get("status"));
        assertEquals("2", byCode(links, past).get("status"));
        Map<String, Object> forever = byCode(links, always);
        assertEquals("1", forever.get("status"));
        assertEquals("2038-01-01 00:00:00", forever.get("date"), "a date past the maximum is kept at the maximum");

        // search shows the file as {label, value} and its name
        Map<String, Object> row = byCode(links, live);
        assertEquals(map("label", "free_" + RUN, "value", fileId), row.get("file_id"));
        assertEquals("free_" + RUN, row.get("file_name"));

        // update recomputes the status from the new date
        String liveId = row.get("id").toString();
        // update answers with the link's code, not its row id, which is why its result is compared
        // with live.
        assertEquals(live, links.browse(liveId).call("update", map("id", liveId, "date", LocalDateTime.now().minusHours(1).format(F))));
        assertEquals("2", byCode(links, live).get("status"));
        links.browse(liveId).call("update", map("id", liveId, "date", LocalDateTime.now().plusHours(1).format(F)));
        assertEquals("1", byCode(links, live).get("status"));

        // the 5-minute check expires a live link whose date has passed (stored as is, without the model's update)
        links.browse(liveId).callSuper(HmiFileFree.class, "update", map("date", LocalDateTime.now().minusMinutes(1).format(F)));
        assertEquals("1", byCode(links, live).get("status"));
        links.call("checkStatus");
        assertEquals("2", byCode(links, live).get("status"));
        // The capped far-future link is left live by the same check.
        assertEquals("1", byCode(links, always).get("status"));
        // An empty list given to create is refused with an AppException rather than returning an
        // empty list of codes.
        assertThrows(AppException.class, () -> links.call("create", list()));
    }

    @Test
    void aDateOnlyLinkExpiresAndAClearedDateLivesOn() {
        RecordSet links = HmiEngine.meta().get("iiot_hmi_file_free");
        // A date without a time of day is accepted, and yesterday's day already counts as expired
        // at creation.
        String code = link(links, "file_day_" + RUN, LocalDateTime.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        assertEquals("2", byCode(links, code).get("status"));
        String id = byCode(links, code).get("id").toString();
        // Clearing the date with null makes the link live again, so a link without a date does not
        // expire.
        links.browse(id).call("update", map("id", id, "date", null));
        assertEquals("1", byCode(links, code).get("status"));
    }

    @Test
    void fileFreeTokenForValidAndExpiredLinks() {
        Meta meta = HmiEngine.meta();
        // the host's superuser account and its token (sign-in itself is the host's)
        String userId = "superuser_" + RUN;
        // Any earlier row with login superuser is removed first, so the new row is the only
        // account with that login; its id carries RUN so that the token row can point at it.
        meta.get("rbac_user").deleteByFilter(Filter.equal("login", "superuser"));
        meta.get("rbac_user").create(map("id", userId, "login", "superuser", "password", "c3VwZXJ1c2Vy"));
        // The token row is bound to that user through user_ids, and it is this exact token string
        // that a live link is expected to hand back.
        meta.get("rbac_token").create(map("token", "tok_" + RUN, "user_ids", userId));

        RecordSet links = meta.get("iiot_hmi_file_free");
        String fileId = "file_tok_" + RUN;
        String live = link(links, fileId, LocalDateTime.now().plusDays(1).format(F));
        String expired = link(links, fileId, LocalDateTime.now().minusDays(1).format(F));

        // getFileFreeToken takes the code and then the file id; the pair must match one link, and
        // that link must be live.
        assertEquals("tok_" + RUN, links.call("getFileFreeToken", live, fileId));
        AppException e = assertThrows(AppException.class, () -> links.call("getFileFreeToken", expired, fileId));
        assertTrue(e.getMessage().contains("已过期"), e.getMessage());
        // A live code paired with a file id it was not made for is refused with the not-found
        // message, not the expiry one.
        e = assertThrows(AppException.class, () -> links.call("getFileFreeToken", live, "other_" + RUN));
        assertTrue(e.getMessage().contains("未找到code码"), e.getMessage());

        // a wrong password of the superuser: the host's check refuses it
        meta.get("rbac_user").browse(userId).update(map("password", "changed"));
        // The link itself is unchanged, so this refusal comes only from the changed password.
        assertThrows(AppException.class, () -> links.call("getFileFreeToken", live, fileId));
    }
}
