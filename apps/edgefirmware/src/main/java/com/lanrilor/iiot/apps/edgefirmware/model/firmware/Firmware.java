/*
 * Defines the edge firmware record: stored fields describe the package, its signature and its
 * uploaded file, and four unstored counters are computed from upgrade job detail records. Creation
 * rejects any input whose file name does not contain its version string. get_upgrade_versions
 * gathers the distinct firmware versions reported by thing entities of the record's thing model
 * and labels each one against this record's version through compareVersions. That method relies on
 * isValidVersion, getVersionPrefix and compareVersionStrings. The counter methods are bound by
 * name through computeMethod, and each queries job details by this record's id.
 */
package com.lanrilor.iiot.apps.edgefirmware.model.firmware;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.LongProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_edge_firmware", parent = "iiot_factory_scope", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "固件升级模型")
public class Firmware extends Model {
    static Property name = Property.String().displayName("固件名称").length(128).isRequired();
    /**
     * This pattern accepts more than isValidVersion does: a stored version such as "1.0-beta"
     * passes here but is always labelled 不同序列 by compareVersions.
     */
    static Property version = Property.String().displayName("固件版本号").length(128).validationType("^[a-zA-Z0-9_.-]+$").isRequired();
    static Property thing_model = Property.ManyToOne("iiot_thing_model").displayName("所属物模型").isRequired();
    /**
     * Keys are the stored values and map values are display labels, so new records default to the
     * key "wholepackage".
     */
    static Property type = Property.Enum().displayName("固件类型").isRequired().values(new HashMap<String, String>() {{
                put("wholepackage", "整包");
                put("servicepack", "补丁包");
            }})
            .defaultValue("wholepackage");
    static Property sign_algorithm = Property.Enum().displayName("签名算法").isRequired().values(new HashMap<String, String>() {{
                put("MD5", "MD5");
            }}).defaultValue("MD5");
    static Property sign = Property.String().displayName("签名").isRequired();
    static Property firmware_file_id = Property.String().displayName("固件文件ID").isRequired();
    static Property firmware_file_key = Property.String().displayName("固件文件key").isRequired();
    static Property firmware_file_name = Property.String().displayName("固件文件名称").isRequired();
    /**
     * Size in megabytes, limited to 0 through 1024.
     */
    static Property disk_size = Property.Integer().minValue(0).maxValue(1024).displayName("磁盘建议大小(M)");
    static Property checking = Property.Boolean().displayName("验证").defaultValue(true);
    static Property is_checking_pass = Property.Boolean().displayName("是否验证通过").defaultValue(false);
    static Property desc = Property.String().displayName("描述").length(500);
    static Property jobs = Property.OneToMany("iiot_edge_firmware_job", "firmware_id").displayName("固件升级任务明细");
    static Property job_details = Property.OneToMany("iiot_edge_firmware_job_detail", "firmware_id").displayName("固件升级实体明细");
    static Property ip = Property.String().displayName("ip");
    static Property port = Property.String().displayName("端口");
    /**
     * Not stored: the named method of this class is called with the record and the property name
     * each time the value is read.
     */
    static Property firmware_upgrade_entity_count = Property.Long().isStore(Bool.False).displayName("固件升级实体总数").computeMethod("get_upgrade_entity_count");
    static Property upgrade_success_count = Property.Long().isStore(Bool.False).displayName("升级成功数").computeMethod("get_upgrade_success_count");
    static Property upgrading_count = Property.Long().isStore(Bool.False).displayName("正在升级数").computeMethod("get_upgrading_count");
    static Property upgrade_failure_count = Property.Long().isStore(Bool.False).displayName("升级失败数").computeMethod("get_upgrade_failure_count");

    /**
     * Every entry is checked before callSuper, so one bad entry means no record in the batch is
     * created. A null or empty list throws IllegalArgumentException, and each bad entry throws
     * AppException.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> values) {
        // check
        if (Objects.isNull(values) || values.size() == 0) {
            throw new IllegalArgumentException("新增固件信息为空，请检查参数");
        }
        for (Map<String, Object> map : values) {
            String firmware_file_name = (String) map.get("firmware_file_name");
            String version = (String) map.get("version");
            // Both values are cast to String, so a non-string value fails with ClassCastException
            // instead of this message.
            if (StringUtils.isBlank(firmware_file_name) || StringUtils.isBlank(version)) {
                throw new AppException("文件名或版本号不能为空，请检查");
            }
            // The check is a plain substring test: version "1.2" with file name "fw_1.2.0.bin"
            // passes, but version "1.2.0" with "fw_1.2.bin" fails.
            if (!firmware_file_name.contains(version)) {
                throw new AppException("固件版本号与固件文件名称不匹配");
            }
        }
        return (RecordSet) rs.callSuper(Firmware.class, "create", values);
    }

    @SDK.MethodService(description = "获取待升级版本列表")
    public Map<String, String> get_upgrade_versions(RecordSet rs) {
        String current_version = rs.getStr("version");
        RecordSet model = (RecordSet) rs.get("thing_model");
        // Reads only firmware_version, for at most 1000000 entities from offset 0 with no sort
        // order.
        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("model_id", model.getId()), Arrays.asList("firmware_version"), 1000000, 0, "");
        // The set drops blank and duplicate versions, so each version gets one entry in the
        // result.
        Set<String> versions = entities.stream()
                .map(entity -> (String) entity.get("firmware_version"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        return compareVersions(current_version, new ArrayList<>(versions));
    }

    /**
     * Each result value is one of four labels. It is 不同序列 when either string fails isValidVersion
     * or their letter prefixes differ, and "" when the strings are equal. It is 降级 when
     * compareVersionStrings is negative, otherwise 升级. For example, current "V1.2" against "V1.10"
     * compares segment "2" with "10", giving -1, so the label is 降级. A null current_version throws
     * once versions is non-empty.
     */
    public static Map<String, String> compareVersions(String current_version, List<String> versions) {
        Map<String, String> result = new HashMap<>();
        for (String version : versions) {
            boolean isSameSequence = isValidVersion(current_version) && isValidVersion(version) && isSameVersionSequence(current_version, version);
            if (!isSameSequence) {
                result.put(version, "不同序列");
            } else {
                if (current_version.equals(version)) {
                    result.put(version, "");
                } else {
                    int comparison = compareVersionStrings(current_version, version);
                    if (comparison < 0) {
                        result.put(version, "降级");
                    } else {
                        result.put(version, "升级");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Allows optional leading letters, then dot-separated digit groups: "v2.0.1" matches, while
     * "2.0-rc", "abc" and "1..2" do not.
     */
    public static boolean isValidVersion(String version) {
        return version.matches("^[a-zA-Z]*\\d+(\\.\\d+)*$");
    }

    public static boolean isSameVersionSequence(String version1, String version2) {
        String prefix1 = getVersionPrefix(version1);
        String prefix2 = getVersionPrefix(version2);
        return prefix1.equals(prefix2);
    }

    /**
     * Returns the run of non-digits before the first digit: "V1.2" gives "V", "1.2" gives "", and
     * a string with no digits is returned whole.
     */
    public static String getVersionPrefix(String version) {
        int index = 0;
        while (index < version.length() && !Character.isDigit(version.charAt(index))) {
            index++;
        }
        return version.substring(0, index);
    }

    /**
     * Cuts at the last dot: "1.2.3" gives "1.2", and a string without a dot is returned unchanged.
     */
    public static String removeLastDigit(String version) {
        int lastDotIndex = version.lastIndexOf(".");
        if (lastDotIndex != -1) {
            return version.substring(0, lastDotIndex);
        } else {
            return version;
        }
    }

    /**
     * Only the sign of the result is meaningful, because the mixed-segment branch can return any
     * int from compareTo. Shared segments are compared in order, and the first difference decides.
     * Digit runs too long for a long throw NumberFormatException.
     */
    public static int compareVersionStrings(String currentVersion, String newVersion) {
        String[] v1Parts = currentVersion.split("\\.");
        String[] v2Parts = newVersion.split("\\.");
        int minLength = Math.min(v1Parts.length, v2Parts.length);
        for (int i = 0; i < minLength; i++) {
            String part1 = v1Parts[i];
            String part2 = v2Parts[i];
            if (isNumeric(part1) && isNumeric(part2)) {
                long v1 = Long.parseLong(part1);
                long v2 = Long.parseLong(part2);
                if (v1 < v2) {
                    return -1;
                } else if (v1 > v2) {
                    return 1;
                }
            } else {
                String prefix1 = getVersionPrefix(part1);
                String digits1 = part1.substring(prefix1.length());
                String digits2 = part2.substring(getVersionPrefix(part2).length());
                // With equal prefixes and numeric remainders, the numbers are compared, so "V9" is
                // below "V10". Otherwise the raw segments are compared as strings.
                int result = prefix1.equals(getVersionPrefix(part2)) && isNumeric(digits1) && isNumeric(digits2)
                        ? Long.compare(Long.parseLong(digits1), Long.parseLong(digits2))
                        : part1.compareTo(part2);
                if (result != 0) {
                    return result;
                }
            }
        }
        // When all shared segments are equal, the version with more segments is greater, so "1.2"
        // is below "1.2.0".
        if (v1Parts.length < v2Parts.length) {
            return -1;
        } else if (v1Parts.length > v2Parts.length) {
            return 1;
        } else {
            return 0;
        }
    }

    public static boolean isNumeric(String str) {
        // An empty string does not match, so an empty segment, as in "1..2", takes the string
        // branch of compareVersionStrings.
        return str.matches("\\d+");
    }

    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        // The outer key is the sheet name, and each row map's keys are column headers. The linked
        // maps keep the ID column before the name column. The single row holds empty cells, so the
        // template has headers and no data.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
            {
                put("实体信息", new ArrayList<Map<String, Object>>() {
                    {
                        add(new LinkedHashMap<String, Object>() {
                            {
                                put("实体ID", "");
                                put("实体名称", "");
                            }
                        });
                    }
                });
            }
        };
        // Notes are keyed by sheet name and then header, and these keys must match exportDatas for
        // each note to land on its column.
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {
            {
                put("实体信息", new HashMap<String, String>() {
                    {
                        put("实体ID", "1.请填写 实体ID，必填");
                        put("实体名称", "1.请填写 实体名称，必填");
                    }
                });
            }
        };

        // The file name is the current epoch milliseconds, so repeated downloads get different
        // names.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, null);
    }

    /**
     * Counts distinct non-null entities among at most 100000 job detail rows. An entity that
     * appears in several rows counts once here, while the status counters below count rows.
     */
    public Long get_upgrade_entity_count(RecordSet rs, String propertyName) {
        // 固件升级实体总数
        List<Map<String, Object>> search = rs.getMeta().get("iiot_edge_firmware_job_detail").search(Filter.equal("firmware_id", rs.getId()), Arrays.asList("thing_entity"), 100000, 0, "");
        return search.stream()
                .map(map -> map.get("thing_entity"))
                .filter(Objects::nonNull)
                .distinct()
                .count();
    }

    /**
     * Counts job detail rows for this firmware whose status is exactly "success".
     */
    public Long get_upgrade_success_count(RecordSet rs, String propertyName) {
        //升级成功数
        return rs.getMeta().get("iiot_edge_firmware_job_detail").count(Filter.AND(Filter.equal("firmware_id", rs.getId()), Filter.equal("status", "success")));
    }

    /**
     * Same row count as above, for status "upgrading".
     */
    public Long get_upgrading_count(RecordSet rs, String propertyName) {
        // 正在升级数
        return rs.getMeta().get("iiot_edge_firmware_job_detail").count(Filter.AND(Filter.equal("firmware_id", rs.getId()), Filter.equal("status", "upgrading")));
    }

    /**
     * Same row count as above, for status "failed".
     */
    public Long get_upgrade_failure_count(RecordSet rs, String propertyName) {
        // 升级失败数
        return rs.getMeta().get("iiot_edge_firmware_job_detail").count(Filter.AND(Filter.equal("firmware_id", rs.getId()), Filter.equal("status", "failed")));
    }

}
