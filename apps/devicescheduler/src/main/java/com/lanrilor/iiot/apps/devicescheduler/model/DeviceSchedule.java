/*
 * Serves a data model over IoT thing entities whose scheduling columns are not stored but computed
 * on every query. searchAllDevice loads enabled entities and then, depending on whether a
 * replicaName condition is present, tags each one either with the service ApiProxy assigns it to
 * or with the replica recorded in its Redis connection hash, and then filters the result in
 * memory. schedule moves devices between services by publishing delete and add messages on Redis
 * channels, after checkParams and checkGateway have validated the request, and then cancels
 * registrations held by abnormal services. scheduleReplica instead writes connection hashes for a
 * chosen replica and broadcasts a disconnect message. The Excel methods map rows to and from
 * Chinese column labels, and the import methods hand grouped ids to schedule or scheduleReplica.
 */
package com.lanrilor.iiot.apps.devicescheduler.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.devicescheduler.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The properties declared here describe the columns that search returns. serviceName,
 * serviceStatus, isSchedule, replicaName and replicaStatus are filled in by searchAllDevice rather
 * than read from the entity query.
 */
@SDK.Model(name = "iiot_device_schedule", displayName = "设备调度模型", type = SDK.Model.ModelType.Data)
public class DeviceSchedule extends Model {

    static final Logger logger = LoggerFactory.getLogger(DeviceSchedule.class);

    private static final String DEFAULT_TENANTID = "tenantId";
    static Property name = Property.String().displayName("设备名称");

    static Property mark = Property.String().displayName("设备标识");
    /**
     * The keys are the codes stored on entities ("1", "2", "3"). fromEntityType repeats the same
     * labels for export, so the two must change together.
     */
    static Property entity_type =
        Property.Enum().displayName("设备类型").values(new LinkedHashMap<String, String>() {
            {
                put("1", "设备");
                put("2", "网关");
                put("3", "SMDC");
            }
        });

    /**
     * Online status codes. searchAllDevice requests sie_online from the entity model and passes it
     * through unchanged.
     */
    static Property sie_online =
        Property.Enum().displayName("状态").values(new LinkedHashMap<String, String>() {
            {
                put("1", "在线");
                put("2", "离线");
                put("3", "未激活");
            }
        });

    /**
     * Maps an entity type code to its Chinese label for export rows. Any code other than "1", "2"
     * or "3" gives an empty string, e.g. "4" becomes "".
     */
    private String fromEntityType(String entityType) {
        switch (entityType) {
            case "1":
                return "设备";
            case "2":
                return "网关";
            case "3":
                return "SMDC";
            default:
                return "";
        }
    }

    /**
     * Connection mode decides whether a device can be scheduled: only directConn devices are
     * exported and accepted on import, and other modes are reached through their gateway.
     */
    static Property networkmode =
        Property.Enum().displayName("连接方式").values(new LinkedHashMap<String, String>() {
            {
                put("directConn", "直接连接");
                put("gatewayConn", "通过网关连接");
                put("smdcConn", "通过SMDC连接");
            }
        });

    /**
     * Export-side twin of the networkmode values. An unrecognised mode maps to an empty cell.
     */
    private String fromNetworkMode(String networkMode) {
        switch (networkMode) {
            case "directConn":
                return "直接连接";
            case "gatewayConn":
                return "通过网关连接";
            case "smdcConn":
                return "通过SMDC连接";
            default:
                return "";
        }
    }

    /**
     * In the replica branch of searchAllDevice this value is read as a map holding the gateway id.
     * When it is absent, the entity's own id is used as the Redis key.
     */
    static Property gateway = Property.ManyToOne("iiot_thing_entity").displayName("关联网关");

    /**
     * Computed value. It is true when the entity appears in some service's resource list, or, in
     * the replica branch, when its Redis connection hash is non-empty.
     */
    static Property isSchedule = Property.Boolean().displayName("是否已调度");

    static Property serviceName = Property.String().displayName("服务名称");

    /**
     * Set to normal when ApiProxy reports the assigned service as valid, and to abnormal
     * otherwise. Step e of schedule cancels registrations held in abnormal services.
     */
    static Property serviceStatus = Property.Enum().displayName("服务状态").values(
        new LinkedHashMap<String, String>() {
            {
                put("normal", "正常");
                put("abnormal", "异常");
            }
        });

    static Property replicaName = Property.String().displayName("副本名称");

    /**
     * Filled from the status field that iiot_cluster_manager_notify returns for the replica. It
     * stays empty when that lookup fails or does not list the replica.
     */
    static Property replicaStatus =
        Property.Enum().displayName("副本状态").values(new LinkedHashMap<String, String>() {
            {
                put("ONLINE", "正常");
                put("OFFLINE", "离线");
                put("ABNORMAL", "异常");
                put("TRANSFERING", "迁移中");
            }
        });

    /**
     * Exports direct-connected devices with their computed scheduling columns to an .xlsx file
     * named by the current millisecond timestamp. The id and entity_type parameters of the
     * incoming filter are passed to exportFilter.and. An empty result raises AppException instead
     * of producing an empty file.
     */
    @SDK.MethodService(name = "excelExport", description = "导出调度数据到Excel")
    public void excelExport(RecordSet rs, Filter filter) throws SQLException {

        // 网关设备和网关子设备无法导出调度数据
        Filter exportFilter = Filter.equal("networkmode", "directConn");

        // 设置id搜索条件
        List<String> idList = (List<String>) filter.getParameter("id");
        if (CollectionUtils.isNotEmpty(idList)) {
            exportFilter.and(Filter.in("id", idList));
        }

        // 设置设备类型搜索条件
        String entityType = (String) filter.getParameter("entity_type");
        if (StringUtils.isNotBlank(entityType)) {
            exportFilter.and(Filter.equal("entity_type", entityType));
        }

        // 从调度模型中查询调度数据
        List<Map<String, Object>> rowList =
            rs.search(exportFilter, Collections.singletonList("*"), 1000000, 0, "");

        if (CollectionUtils.isEmpty(rowList)) {
            throw new AppException("未查询到相关数据");
        }

        List<Map<String, Object>> rowListWithName = new ArrayList<>();
        // Each row is rebuilt under the Chinese column labels that excelImport later reads back,
        // so "实体ID" and "服务名称" must stay in step with the import side.
        for (Map<String, Object> row : rowList) {
            Map<String, Object> rowWithName = new HashMap<>();
            rowWithName.put("设备名称", MapUtils.getString(row, "name"));
            rowWithName.put("设备标识", MapUtils.getString(row, "mark"));
            rowWithName.put("实体ID", MapUtils.getString(row, "id"));
            rowWithName.put("设备类型", fromEntityType(MapUtils.getString(row, "entity_type")));
            rowWithName.put("连接方式", fromNetworkMode(MapUtils.getString(row, "networkmode")));
            // isSchedule is compared through its string form, so true becomes 是 and false becomes
            // 否.
            rowWithName.put("是否调度",
                MapUtils.getString(row, "isSchedule").equalsIgnoreCase("TRUE") ? "是" : "否");
            rowWithName.put("服务名称", MapUtils.getString(row, "serviceName"));
            rowListWithName.add(rowWithName);
        }

        // 构造Excel文件中的数据
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        // The sheet key "结果" is the same key that both import methods read from fileImport.
        exportDatas.put("结果", rowListWithName);
        // 调用文件导出服务
        rs.getMeta().get("iiot_importexportexcel")
            .call("fileExport", exportDatas, System.currentTimeMillis() + ".xlsx");
    }

    /**
     * Reads the uploaded sheet, keeps rows whose device is directConn and whose service name is
     * currently valid, groups the accepted ids by service, and calls schedule once per group. It
     * returns an empty string when every row is accepted and a count summary otherwise. For
     * example, 5 rows with one gateway-connected device give succeedCnt 4 and failedCnt 1.
     */
    @SDK.MethodService(name = "excelImport", description = "从Excel导入调度数据")
    public String excelImport(RecordSet rs, String fileId) throws SQLException {
        String result = "";
        // fileId is checked before any lookup, so a blank id never reaches meta_attachment.
        if (StringUtils.isBlank(fileId)) {
            throw new AppException("fileId不能为空");
        }

        // 获取文件信息
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(
            Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");

        // 判断文件是否存在
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，文件ID：" + fileId);
        }

        // 获取导入数据
        Map<String, List<Map<String, Object>>> fileMap;
        // The import service returns sheets keyed by name, and only the "结果" sheet is processed.
        fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel")
            .call("fileImport", fileId);
        List<Map<String, Object>> rowListWithName = fileMap.get("结果");
        if (CollectionUtils.isEmpty(rowListWithName)) {
            throw new AppException("导入的设备调度数据不能为空，请检查导入文件");
        }

        // 开始计数
        long succeedCnt = 0;
        long failedCnt = 0;
        List<String> failedList = new ArrayList<>();

        Map<String, List<String>> rowMap = new HashMap<>();

        // 获取iiot_thing_entity模型RecordSet
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        // All ids are gathered first so that networkmode is fetched with one in-query instead of
        // one lookup per row.
        List<String> deviceIds = new ArrayList<>();
        for (Map<String, Object> rowWithName : rowListWithName) {
            String deviceId = MapUtils.getString(rowWithName, "实体ID");
            deviceIds.add(deviceId);
        }
        if (CollectionUtils.isEmpty(deviceIds)) {
            throw new AppException("导入数据实体列为空，请检查导入文件");
        }
        List<Map<String, Object>> deviceList = entityRs
            .search(Filter.in("id", deviceIds), Arrays.asList("id", "networkmode"), 1000000, 0, "");
        Map<String, String> deviceNetworkModeMap = new HashMap<>();
        // Ids missing from the entity model get no entry here, so their later lookup yields null
        // and the row counts as failed.
        for (Map<String, Object> device : deviceList) {
            deviceNetworkModeMap.put(MapUtils.getString(device, "id"),
                MapUtils.getString(device, "networkmode"));
        }
        // Only services reported with isValid true are accepted as targets.
        List<String> serviceList = getServiceNames(rs, true);
        for (Map<String, Object> rowWithName : rowListWithName) {
            String deviceId = MapUtils.getString(rowWithName, "实体ID");
            String serviceName = MapUtils.getString(rowWithName, "服务名称");
            // A row fails when its device is not directConn, is unknown, or names a service absent
            // from the valid list. Failed ids are logged, not scheduled.
            if ("directConn".equals(deviceNetworkModeMap.get(deviceId))
                && serviceList.contains(serviceName)) {
                // Groups device ids per target service so that each service receives one schedule
                // call. A row that repeats an id appends it again.
                if (!rowMap.containsKey(serviceName)) {
                    rowMap.put(serviceName, new ArrayList<>());
                }
                List<String> rowList = rowMap.get(serviceName);
                rowList.add(deviceId);
                rowMap.put(serviceName, rowList);
                // The row is counted when it is accepted, before schedule runs. An exception
                // thrown by schedule for one group stops the remaining groups and the summary.
                succeedCnt++;
            } else {
                failedCnt++;
                failedList.add(deviceId);
            }
        }

        // HashMap iteration gives no fixed order across services.
        for (Map.Entry<String, List<String>> entry : rowMap.entrySet()) {
            schedule(rs, entry.getValue(), entry.getKey());
        }

        // 打印调用结果
        if (failedCnt > 0) {
            // Failures are logged together with their ids, while the returned text carries only
            // the counts.
            logger.warn("导入成功" + succeedCnt + "条数据，失败" + failedCnt + "条数据，失败实体ID："
                + JSONArray.toJSONString(failedList));
            result = "导入成功" + succeedCnt + "条数据，失败" + failedCnt + "条数据";
        }
        return result;
    }

    /**
     * Serves list queries. It rejects a missing or empty filter, computes the full matching list
     * through searchAllDevice, and pages it in memory. For example, offset 20 and limit 10 return
     * entries 20 to 29 of the computed list.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties,
        Integer limit, Integer offset, String order) throws InterruptedException {
        if (filter == null || filter.isEmpty()) {
            throw new AppException("请输入搜索条件");
        }
        Set<String> propertieSet = new HashSet<>(properties);
        // Queries whose property list omits replicaName wait two seconds before results are
        // computed. The check reads only the requested property names, not the filter.
        if (CollectionUtils.isEmpty(propertieSet) || !propertieSet.contains("replicaName")) {
            Thread.sleep(2000L);
        }
        List<Map<String, Object>> valuesList = searchAllDevice(rs, filter);
        if (CollectionUtils.isEmpty(valuesList)) {
            return valuesList;
        }
        // skip and limit run on the complete list, so every page costs a full searchAllDevice
        // pass.
        return valuesList.stream().skip(offset).limit(limit)
            .collect(Collectors.toList());
    }

    /**
     * Returns the size of the same computed list that search pages through. Unlike search, a
     * missing or empty filter yields 0 rather than an exception.
     */
    public long count(RecordSet rs, Filter filter) {
        if (filter == null || filter.isEmpty()) {
            return 0;
        }
        List<Map<String, Object>> valuesList = searchAllDevice(rs, filter);
        if (CollectionUtils.isEmpty(valuesList)) {
            return 0;
        }
        return valuesList.size();
    }

    /**
     * Asks ApiProxy for the services registered under iiot_thing. A null isValid returns every
     * name. Otherwise only names whose isValid flag equals the argument are returned, and
     * getBooleanValue reads a missing flag as false.
     */
    @SDK.MethodService(name = "getServiceNames", description = "获取正在运行的服务列表",
                       auth = "getServiceNames")
    public List<String> getServiceNames(RecordSet rs, Boolean isValid) {
        RecordSet sideCar = rs.getMeta().get("ApiProxy");
        List<Map<String, Object>> services =
            (List<Map<String, Object>>) sideCar.call("searchAllServiceNames", "iiot_thing");
        Map<String, Boolean> serviceMap =
            services.stream().collect(Collectors.toMap(p -> MapUtils.getString(p, "name"),
                p -> MapUtils.getBoolean(p, "isValid")));
        if (isValid == null) {
            return services.stream().map(p -> MapUtils.getString(p, "name"))
                .collect(Collectors.toList());
        }
        return services.stream()
            .filter(p -> MapUtils.getBooleanValue(p, "isValid") == isValid.booleanValue())
            .map(p -> MapUtils.getString(p, "name")).collect(Collectors.toList());
    }

    /**
     * Moves the given devices to serviceName in the steps marked a to e, publishing add and delete
     * messages on Redis channels named iiot:queue:data:<service>. The snapshot taken in step b
     * drives both the branch choice and step e, so statuses are the ones seen before any message
     * is sent. The method returns true whenever no exception is thrown.
     */
    @SDK.MethodService(name = "schedule", description = "调度", auth = "schedule")
    public boolean schedule(RecordSet rs, final List<String> ids, final String serviceName) {
        // a、对调度参数进行前置判断，并校验目标服务的设备数量上限
        checkParams(rs, ids, serviceName);
        // b、查询设备当前的调度情况
        List<Map<String, Object>> valuesList = searchAllDevice(rs, Filter.in("id", ids));
        // 获取这些设备当前所运行的服务情况：如果发现设备运行在多个不同的服务中，停止调度并抛出异常。
        Set<String> serviceNames =
            valuesList.stream().map(p -> MapUtils.getString(p, "serviceName")).collect(Collectors.toSet());
        // Unscheduled devices carry serviceName "" and are dropped here. A mix of unscheduled
        // devices and devices in service A therefore counts as the single service A, while devices
        // in A and B together raise AppException.
        serviceNames.remove("");
        serviceNames.remove(null);
        if (serviceNames.size() > 1) {
            throw new AppException("禁止一次性调度运行在不同服务中的设备");
        }
        // With one remaining name, that name is the old service. With none it is "", which selects
        // branch d.
        String oldServiceName =
            CollectionUtils.isEmpty(serviceNames) ? "" : new ArrayList<>(serviceNames).get(0);

        // Branch c runs only when the devices already sit in a different, non-blank service. When
        // the target equals the current service, branch d runs and sends add only for devices that
        // are still unscheduled.
        if (!serviceName.equals(oldServiceName) && !StringUtils.isBlank(oldServiceName)) {
            // c、对于从A服务调度到B服务的情况：通过redis向A服务发布delete消息，休眠1s，再向B服务发布add消息。
            List<String> gateways =
                valuesList.stream().filter(p -> !"directConn".equals(p.get("networkmode")))
                    .map(p -> MapUtils.getString(p, "gateway")).distinct().collect(Collectors.toList());
            // Gateway-connected devices can move only if every enabled child of their gateway is
            // in the selection. Otherwise checkGateway throws before anything is published.
            checkGateway(rs, gateways, valuesList);
            // The direct devices and gateways act as parents: enabled entities whose gateway is
            // one of them are pulled in, so children move with their parent.
            Set<String> directConnDevices = valuesList.stream()
                .filter(p -> "directConn".equals(p.get("networkmode")))
                .map(p -> MapUtils.getString(p, "id")).collect(Collectors.toSet());
            directConnDevices.addAll(gateways);
            List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs
                .getMeta().get("iiot_thing_entity")
                .call("search_origin", Filter.equal("is_enable", "1").and(Filter.in("gateway", directConnDevices)),
                    Collections.singletonList("id"), 100000, 0, "");

            List<String> deviceIdList =
                deviceList.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());

            List<String> allDeviceIds = new ArrayList<>(ids);
            allDeviceIds.addAll(deviceIdList);
            allDeviceIds.addAll(gateways);
            // Duplicates are removed and the ids sorted, so the delete and add messages list the
            // same ids in the same order. For example, ids [d2, d1] with child c1 give
            // "delete|c1,d1,d2".
            allDeviceIds = allDeviceIds.stream().distinct().collect(Collectors.toList());

            Collections.sort(allDeviceIds);
            String channel = String.format("iiot:queue:data:%s", oldServiceName);
            rs.getMeta().get("redis_utils")
                .call("publish", channel, String.format("delete|%s", String.join(",", allDeviceIds)));
            // The one-second pause separates the delete on the old service from the add on the new
            // one. An interrupt aborts the move after the delete has already been published.
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            channel = String.format("iiot:queue:data:%s", serviceName);
            rs.getMeta().get("redis_utils")
                .call("publish", channel, String.format("add|%s", String.join(",", allDeviceIds)));
        } else {
            // d、对于没有指定服务运行的设备，发送add消息到指定的服务中，除当前指定的设备以外，还包含关联的网关及子设备中尚未调度的设备
            List<String> gateways =
                valuesList.stream()
                    .filter(p -> "".equals(MapUtils.getString(p, "serviceName", ""))
                        && !"directConn".equals(p.get("networkmode")))
                    .map(p -> MapUtils.getString(p, "gateway")).distinct().collect(Collectors.toList());
            // Here gateways are taken only from unscheduled, non-direct devices, so gateway
            // children that are already scheduled do not pull their siblings into the check.
            checkGateway(rs, gateways, valuesList);
            Set<String> directConnDevices = valuesList.stream()
                .filter(p -> "directConn".equals(p.get("networkmode")))
                .map(p -> MapUtils.getString(p, "id")).collect(Collectors.toSet());
            directConnDevices.addAll(gateways);
            List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs
                .getMeta().get("iiot_thing_entity")
                .call("search_origin", Filter.equal("is_enable", "1").and(Filter.in("gateway", directConnDevices)),
                    Collections.singletonList("id"), 100000, 0, "");

            List<String> deviceIdList =
                deviceList.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
            List<String> allDeviceIds = new ArrayList<>(ids);
            allDeviceIds.addAll(deviceIdList);
            allDeviceIds.addAll(gateways);
            // The combined set is queried again so that the scheduling state of the pulled-in
            // children and gateways is known, not just that of the requested ids.
            List<Map<String, Object>> allValuesList =
                searchAllDevice(rs, Filter.in("id", allDeviceIds));

            // Only entries with an empty serviceName are sent. Devices already running somewhere,
            // including in the target service, are left out of the add message.
            List<String> scheduleDeviceIds =
                allValuesList.stream().filter(p -> "".equals(MapUtils.getString(p, "serviceName", "")))
                    .map(p -> MapUtils.getString(p, "id")).distinct().sorted().collect(Collectors.toList());

            String channel = String.format("iiot:queue:data:%s", serviceName);
            rs.getMeta().get("redis_utils")
                .call("publish", channel, String.format("add|%s", String.join(",", scheduleDeviceIds)));
        }

        // e、对于原服务异常的设备，取消其（及关联网关、子设备）在该服务中的注册，失败时重试
        Map<String, Set<String>> abnormalServiceMap = new HashMap<>();
        // Collects the parents whose children must also be deregistered. For a direct device that
        // is the device itself; for a gateway-connected device it is its gateway, which is also
        // added to that service's id set.
        Set<String> directConnIds = new HashSet<>();
        for (Map<String, Object> values : valuesList) {
            // Only devices whose old service was reported invalid are handled here. Devices in
            // normal services are covered by the delete message instead.
            if ("abnormal".equals(values.get("serviceStatus"))) {
                String curServiceName = MapUtils.getString(values, "serviceName");
                abnormalServiceMap.computeIfAbsent(curServiceName, p -> new HashSet<>());
                abnormalServiceMap.get(curServiceName)
                    .add(MapUtils.getString(values, "id"));
                if ("directConn".equals(values.get("networkmode"))) {
                    directConnIds.add(MapUtils.getString(values, "id"));
                } else {
                    String gateway = MapUtils.getString(values, "gateway");
                    directConnIds.add(gateway);
                    abnormalServiceMap.get(curServiceName)
                        .add(gateway);
                }
            }
        }
        // One query fetches the enabled children of every collected parent. Each service then
        // keeps only the children whose gateway is in its own id set.
        List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.getMeta()
            .get("iiot_thing_entity")
            .call("search_origin", Filter.equal("is_enable", "1")
                    .and(Filter.in("gateway", directConnIds)),
                Arrays.asList("id", "gateway"), 100000, 0, "");
        RecordSet sideCar = rs.getMeta().get("ApiProxy");
        for (Map.Entry<String, Set<String>> abnormalServiceEntry : abnormalServiceMap.entrySet()) {
            String curServiceName = abnormalServiceEntry.getKey();
            Set<String> curDeviceIds = abnormalServiceEntry.getValue();
            List<String> subDeviceIds = deviceList.stream()
                .filter(p -> curDeviceIds.contains(MapUtils.getString(p, "gateway")))
                .map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
            curDeviceIds.addAll(subDeviceIds);
            // A null reply counts as success, because only Boolean.FALSE triggers the failure log
            // and the retries.
            Boolean succeed = (Boolean) sideCar.call("cancelRegisterResourcesToService", curDeviceIds, curServiceName);
            logger.info("cancelRegisterResourcesToService({},{})，{}", curDeviceIds, curServiceName,
                Boolean.FALSE.equals(succeed) ? "失败" : "成功");
            int i = 0;
            // An interrupt during the waits ends the retries for this service only, and the loop
            // moves on to the next abnormal service.
            try {
                // Retries at most 10 times, 200 ms apart, so a service that keeps failing costs
                // about 2 seconds. i starts at 0, and the post-increment makes the tenth retry the
                // last.
                while (i++ < 10 && Boolean.FALSE.equals(succeed)) {
                    Thread.sleep(200L);
                    succeed = (Boolean) sideCar.call("cancelRegisterResourcesToService", curDeviceIds, curServiceName);
                    logger.warn("cancelRegisterResourcesToService重试{}次，{}", i,
                        Boolean.FALSE.equals(succeed) ? "失败" : "成功");
                }
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    /**
     * 获取所有设备满足条件的数据结果（包含调度状态）
     */
    private List<Map<String, Object>> searchAllDevice(RecordSet rs, Filter filter) {
        // Filter parameters fall into two groups. changeToEntityFilter turns the stored ones into
        // an entity query, while the computed ones (serviceName, serviceStatus, isSchedule,
        // replicaName, replicaStatus) are applied in memory after each entity has been tagged.
        if (filter == null || filter.isEmpty()) {
            throw new AppException("请输入搜索条件");
        }
        // These values are read up front because they are matched against computed values later.
        // The id list is applied both in the entity query and again in memory.
        List<String> fDeviceIds = (List<String>) filter.getParameter("id");
        String service = (String) filter.getParameter("serviceName");
        Object serviceStatus = filter.getParameter("serviceStatus");
        Boolean isSchedule = (Boolean) filter.getParameter("isSchedule");
        Filter entityFilter = changeToEntityFilter(filter);
        // Whether replicaName is present at all picks the branch. Null uses service assignments
        // from ApiProxy; any other value, even "", uses Redis connection hashes. Only a non-blank
        // value also filters by name.
        String replica = (String) filter.getParameter("replicaName");
        List<String> properties = Arrays.asList("name", "mark", "entity_type", "sie_online",
            "networkmode", "gateway");
        // search_origin is called with a very large limit so that every matching entity comes
        // back. An empty result is returned as it is, without any service lookups.
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs
            .getMeta().get("iiot_thing_entity")
            .call("search_origin", entityFilter, properties, 100000000, 0, "");
        if (CollectionUtils.isEmpty(valuesList)) {
            return valuesList;
        }
        if (null == replica) {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            List<Map<String, Object>> services =
                (List<Map<String, Object>>) sideCar.call("searchAllServiceNames", "iiot_thing");
            Map<String, Boolean> serviceMap = services.stream()
                .collect(Collectors.toMap(p -> MapUtils.getString(p, "name"),
                    p -> MapUtils.getBoolean(p, "isValid")));
            // getAllData maps each service to its device ids. Inverting it gives device to
            // service, and a device listed under two services ends up with whichever entry is
            // iterated last.
            Map<String, List<String>> allDataMap =
                (Map<String, List<String>>) sideCar.call("getAllData");
            Map<String, String> allDeviceServiceMap = new HashMap<>();
            for (Map.Entry<String, List<String>> allDataEntry : allDataMap.entrySet()) {
                String serviceName = allDataEntry.getKey();
                List<String> deviceIds = allDataEntry.getValue();
                for (String deviceId : deviceIds) {
                    allDeviceServiceMap.put(deviceId, serviceName);
                }
            }
            for (Map<String, Object> values : valuesList) {
                String id = MapUtils.getString(values, "id");
                if (allDeviceServiceMap.containsKey(id)) {
                    String serviceName = allDeviceServiceMap.get(id);
                    values.put("serviceName", serviceName);
                    // A service missing from the searchAllServiceNames list is treated like an
                    // invalid one and marked abnormal.
                    values.put("serviceStatus",
                        Boolean.TRUE.equals(serviceMap.get(serviceName)) ? "normal" : "abnormal");
                    values.put("isSchedule", true);
                } else {
                    // Unassigned devices get empty strings rather than absent keys. schedule
                    // relies on this when it treats "" as unscheduled.
                    values.put("serviceName", "");
                    values.put("serviceStatus", "");
                    values.put("isSchedule", false);
                }
            }

            // 根据filter条件在系统中进行过滤
            if (CollectionUtils.isNotEmpty(fDeviceIds)) {
                valuesList = valuesList.stream()
                    .filter(p -> fDeviceIds.contains(MapUtils.getString(p, "id")))
                    .collect(Collectors.toList());
            }
            if (isSchedule != null) {
                valuesList = valuesList.stream()
                    .filter(p -> MapUtils.getBoolean(p, "isSchedule") == isSchedule)
                    .collect(Collectors.toList());
            }
            // serviceStatus is matched with equals, so "normal", "abnormal" or "" must be passed
            // exactly.
            if (serviceStatus != null) {
                valuesList = valuesList.stream()
                    .filter(p -> serviceStatus.equals(p.get("serviceStatus")))
                    .collect(Collectors.toList());
            }
            if (StringUtils.isNotBlank(service)) {
                // Percent signs from a like-style pattern are removed, and the rest must match
                // exactly. For example, "%svc-a%" matches only serviceName "svc-a", not "svc-ab".
                String serviceName = service.replace("%", "");
                valuesList = valuesList.stream()
                    .filter(p -> serviceName.equals(p.get("serviceName")))
                    .collect(Collectors.toList());
            }
            return valuesList;
        } else {
            // A failure while fetching cluster info is logged and leaves serviceMap null. Entities
            // still get replicaName and isSchedule from Redis but keep replicaStatus as "".
            Map<String, Object> serviceMap = null;
            try {
                RecordSet iiotClusterManagerNotify =
                    rs.getMeta().get("iiot_cluster_manager_notify");
                // The token is set on this RecordSet before the call, in the same way
                // getReplicaNames does for its own service.
                CommonUtils.setToken(iiotClusterManagerNotify);
                serviceMap = (Map<String, Object>) iiotClusterManagerNotify
                    .call("getServicesInfoForDispatch");
            } catch (Exception e) {
                logger.error("searchAllDevice -->获取集群服务状态信息getServicesInfoForDispatch异常", e);
            }
            if (MapUtils.isEmpty(serviceMap)) {
                logger.error("searchAllDevice -->获取集群服务状态信息为空getServicesInfoForDispatch");
            } else {
                logger.info("searchAllDevice -->获取集群服务状态信息getServicesInfoForDispatch：{}",
                    JSONObject.toJSONString(serviceMap));
            }
            RecordSet redisRs = rs.getMeta().get("redis_utils");

            for (Map<String, Object> entityMap : valuesList) {
                String entityId = (String) entityMap.get("id");
                // A child device is looked up under its gateway's key, while a direct entity uses
                // its own id.
                Map gatewayMap = (Map) entityMap.get("gateway");
                String gatewayId;
                if (MapUtils.isNotEmpty(gatewayMap)) {
                    gatewayId = (String) gatewayMap.get("id");
                } else {
                    gatewayId = entityId;
                }
                // Defaults are written first, so entities without a connection hash, or whose
                // replica is unknown, still carry all three keys.
                entityMap.put("replicaName", "");
                entityMap.put("replicaStatus", "");
                entityMap.put("isSchedule", false);
                String redisKey = String.format("iiot:entity_connect:%s", gatewayId);
                Map<String, String> connectMap =
                    (Map<String, String>) redisRs.call("hgetAll", redisKey);
                if (MapUtils.isNotEmpty(connectMap)) {
                    String replicaName = connectMap.get("replicaName");
                    entityMap.put("replicaName", replicaName);
                    entityMap.put("isSchedule", true);
                    // When the replica is missing from serviceMap, the continue below skips only
                    // replicaStatus. replicaName and isSchedule are already set for that entity.
                    if (MapUtils.isNotEmpty(serviceMap)) {
                        Object serviceInfo = serviceMap.get(replicaName);
                        if (Objects.isNull(serviceInfo)) {
                            logger.warn(
                                "searchAllDevice -->获取副本{}的状态信息为空getServicesInfoForDispatch："
                                    + "{}",
                                replicaName, JSONObject.toJSONString(serviceMap));
                            continue;
                        }
                        // The service info is serialised and parsed back so that any object shape
                        // can be read as a Map for its status field.
                        Map<String, Object> serviceInfoMap =
                            JSONObject.parseObject(JSONObject.toJSONString(serviceInfo), Map.class);
                        entityMap.put("replicaStatus", serviceInfoMap.get("status"));
                    }
                }
            }
            // replicaStatus is read only here, so it filters results only in the replica branch.
            Object replicaStatus = filter.getParameter("replicaStatus");

            if (CollectionUtils.isNotEmpty(fDeviceIds)) {
                valuesList = valuesList.stream()
                    .filter(p -> fDeviceIds.contains(MapUtils.getString(p, "id")))
                    .collect(Collectors.toList());
            }
            if (isSchedule != null) {
                valuesList = valuesList.stream()
                    .filter(p -> Objects.equals(MapUtils.getBoolean(p, "isSchedule"), isSchedule))
                    .collect(Collectors.toList());
            }
            if (replicaStatus != null) {
                valuesList = valuesList.stream()
                    .filter(p -> replicaStatus.equals(p.get("replicaStatus")))
                    .collect(Collectors.toList());
            }
            if (StringUtils.isNotBlank(replica)) {
                String replicaName = replica.replace("%", "");
                valuesList = valuesList.stream()
                    .filter(p -> replicaName.equals(p.get("replicaName")))
                    .collect(Collectors.toList());
            }
            return valuesList;
        }
    }

    /**
     * Builds the entity query from the parameters that stored attributes can answer. Every query
     * is restricted to is_enable "1"; name becomes a like match and the other keys exact matches,
     * while computed keys are ignored here.
     */
    private Filter changeToEntityFilter(Filter filter) {
        Object name = filter.getParameter("name");
        Object gateway = filter.getParameter("gateway");
        Object entity_type = filter.getParameter("entity_type");
        Object networkmode = filter.getParameter("networkmode");
        Object ids = filter.getParameter("id");
        Filter entityFilter = Filter.equal("is_enable", "1");
        // Absent parameters add nothing, so a filter holding only computed keys queries all
        // enabled entities.
        if (ids != null) {
            entityFilter = entityFilter.and(Filter.in("id", ids));
        }
        if (name != null) {
            entityFilter = entityFilter.and(Filter.like("name", name));
        }
        if (gateway != null) {
            entityFilter = entityFilter.and(Filter.equal("gateway", gateway));
        }
        if (entity_type != null) {
            entityFilter = entityFilter.and(Filter.equal("entity_type", entity_type));
        }
        if (networkmode != null) {
            entityFilter = entityFilter.and(Filter.equal("networkmode", networkmode));
        }
        return entityFilter;
    }

    /**
     * 调度前置判断
     */
    private void checkParams(RecordSet rs, List<String> ids, String serviceName) {
        // Checks the inputs before any lookup, then caps the target service's load. The limit
        // comes from the configuration key server.maxdevicenum, defaults to 10000, and stays 10000
        // when the value is not a number.
        if (CollectionUtils.isEmpty(ids)) {
            throw new AppException("调度的设备不能为空");
        }
        if (StringUtils.isBlank(serviceName)) {
            throw new AppException("调度的服务不能为空");
        }
        RecordSet sideCar = rs.getMeta().get("ApiProxy");
        List<String> deviceIds = (List<String>) sideCar.call("searchResourceByService", serviceName);
        int max = 10000;
        String maxConfig =
            (String) rs.getMeta().get("iiot_system_configuration")
                .call("getByKeyOrDefault", "server.maxdevicenum", "10000");
        if (NumberUtils.isCreatable(maxConfig)) {
            max = NumberUtils.createInteger(maxConfig);
        }
        // Only the devices already in the service are counted. With max 10000, a service holding
        // 9999 accepts the call and one holding 10000 rejects it.
        if (deviceIds.size() >= max) {
            throw new AppException(String.format("服务%s运行的设备数量%s已达到指定的最大值%s，调度失败", serviceName,
                deviceIds.size(), max));
        }
    }

    /**
     * For each gateway, the selected children must equal the enabled children in the entity model,
     * checked both ways with containsAll. For example, gateway G with children d1, d2 and d3 and a
     * selection of d1 and d2 throws. An empty gateway list skips the query.
     */
    private void checkGateway(RecordSet rs, List<String> gateways,
        List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isNotEmpty(gateways)) {
            List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs
                .getMeta().get("iiot_thing_entity")
                .call("search_origin", Filter.equal("is_enable", "1")
                        .and(Filter.in("gateway", gateways)),
                    Collections.singletonList("gateway"), 100000, 0, "");
            for (String gateway : gateways) {
                Set<String> sDeviceIds = valuesList.stream()
                    .filter(p -> gateway.equals(p.get("gateway")))
                    .map(p -> MapUtils.getString(p, "id")).collect(Collectors.toSet());
                Set<String> eDeviceIds = deviceList.stream()
                    .filter(p -> gateway.equals(p.get("gateway")))
                    .map(p -> MapUtils.getString(p, "id")).collect(Collectors.toSet());
                boolean hasSameItem =
                    sDeviceIds.containsAll(eDeviceIds) && eDeviceIds.containsAll(sDeviceIds);
                if (!hasSameItem) {
                    throw new AppException("同一SMDC/网关下的所有设备必须同时调度");
                }
            }
        }
    }

    // =====================================副本级调度相关====================================

    @SDK.MethodService(name = "excelExportForReplica", description = "导出调度数据到Excel(副本级）")
    public void excelExportForReplica(RecordSet rs, Filter filter) throws SQLException {

        // 网关设备和网关子设备无法导出调度数据
        Filter exportFilter = Filter.equal("networkmode", "directConn");

        // 设置id搜索条件
        List<String> idList = (List<String>) filter.getParameter("id");
        if (CollectionUtils.isNotEmpty(idList)) {
            exportFilter.and(Filter.in("id", idList));
        }

        // 设置设备类型搜索条件
        String entityType = (String) filter.getParameter("entity_type");
        if (StringUtils.isNotBlank(entityType)) {
            exportFilter.and(Filter.equal("entity_type", entityType));
        }

        // 只查询没有调度的数据实体
        exportFilter.and(Filter.equal("replicaName", ""));
        exportFilter.and(Filter.equal("isSchedule", false));

        // 从调度模型中查询调度数据
        List<String> properties = Collections.singletonList("replicaName");
        List<Map<String, Object>> rowList =
            rs.search(exportFilter, properties, 1000000, 0, "");

        if (CollectionUtils.isEmpty(rowList)) {
            throw new AppException("未查询到相关数据");
        }

        List<Map<String, Object>> rowListWithName = new ArrayList<>();
        for (Map<String, Object> row : rowList) {
            Map<String, Object> rowWithName = new HashMap<>();
            rowWithName.put("设备名称", MapUtils.getString(row, "name"));
            rowWithName.put("设备标识", MapUtils.getString(row, "mark"));
            rowWithName.put("实体ID", MapUtils.getString(row, "id"));
            rowWithName.put("设备类型", fromEntityType(MapUtils.getString(row, "entity_type")));
            rowWithName.put("连接方式", fromNetworkMode(MapUtils.getString(row, "networkmode")));
            rowWithName.put("是否调度",
                MapUtils.getString(row, "isSchedule").equalsIgnoreCase("TRUE") ? "是" : "否");
            // The 副本名称 column replaces 服务名称 and is what excelImportForReplica reads as the target
            // replica.
            rowWithName.put("副本名称", MapUtils.getString(row, "replicaName"));
            rowListWithName.add(rowWithName);
        }

        // 构造Excel文件中的数据
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", rowListWithName);
        // 调用文件导出服务
        rs.getMeta().get("iiot_importexportexcel")
            .call("fileExport", exportDatas, System.currentTimeMillis() + ".xlsx");
    }

    /**
     * Follows the same flow as excelImport, but rows are checked against replica names from the
     * load-score service and grouped per replica for scheduleReplica. It also throws when none of
     * the ids exist, where excelImport would count every row as failed.
     */
    @SDK.MethodService(name = "excelImportForReplica", description = "从Excel导入调度数据(副本级）")
    public String excelImportForReplica(RecordSet rs, String fileId) throws SQLException {
        String result = "";
        if (StringUtils.isBlank(fileId)) {
            throw new AppException("fileId不能为空");
        }

        // 获取文件信息
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(
            Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");

        // 判断文件是否存在
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，文件ID：" + fileId);
        }

        // 获取导入数据
        Map<String, List<Map<String, Object>>> fileMap;
        fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel")
            .call("fileImport", fileId);
        List<Map<String, Object>> rowListWithName = fileMap.get("结果");
        if (CollectionUtils.isEmpty(rowListWithName)) {
            throw new AppException("导入的设备调度数据不能为空，请检查导入文件");
        }

        // 开始计数
        long succeedCnt = 0;
        long failedCnt = 0;
        List<String> failedList = new ArrayList<>();

        Map<String, List<String>> rowMap = new HashMap<>();

        // 获取iiot_thing_entity模型RecordSet
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        List<String> deviceIds = new ArrayList<>();
        for (Map<String, Object> rowWithName : rowListWithName) {
            String deviceId = MapUtils.getString(rowWithName, "实体ID");
            deviceIds.add(deviceId);

        }
        if (CollectionUtils.isEmpty(deviceIds)) {
            throw new AppException("导入数据实体列为空，请检查导入文件");
        }
        List<Map<String, Object>> deviceList = entityRs
            .search(Filter.in("id", deviceIds), Arrays.asList("id", "networkmode"), 1000000, 0, "");
        if (CollectionUtils.isEmpty(deviceList)) {
            logger.info("excelImportForReplica-> 获取到的列表实体为空[{}]", JSONObject.toJSONString(deviceIds));
            throw new AppException("找不到列表实体，请修改后再重试");
        }
        Map<String, String> deviceNetworkModeMap = new HashMap<>();
        for (Map<String, Object> device : deviceList) {
            deviceNetworkModeMap.put(MapUtils.getString(device, "id"),
                MapUtils.getString(device, "networkmode"));
        }
        // getReplicaNames throws when no services are recommended, so an import with no running
        // nodes fails before any row is checked.
        List<String> replicaList = getReplicaNames(rs);
        logger.info("excelImportForReplica-> 获取到的副本名称列表：{}", JSONObject.toJSONString(replicaList));
        for (Map<String, Object> rowWithName : rowListWithName) {
            String deviceId = MapUtils.getString(rowWithName, "实体ID");
            String replicaName = MapUtils.getString(rowWithName, "副本名称");
            if ("directConn".equals(deviceNetworkModeMap.get(deviceId))
                && replicaList.contains(replicaName)) {
                if (!rowMap.containsKey(replicaName)) {
                    rowMap.put(replicaName, new ArrayList<>());
                }
                List<String> rowList = rowMap.get(replicaName);
                rowList.add(deviceId);
                rowMap.put(replicaName, rowList);
                succeedCnt++;
            } else {
                failedCnt++;
                failedList.add(deviceId);
            }
        }

        for (Map.Entry<String, List<String>> entry : rowMap.entrySet()) {
            // succeedCnt reflects acceptance in this method only. The success flag returned by
            // scheduleReplica does not change the counts.
            scheduleReplica(rs, entry.getValue(), entry.getKey());
        }

        // 打印调用结果
        if (failedCnt > 0) {
            logger.warn("excelImportForReplica导入成功{}条数据，失败{}条数据，失败实体ID：{}", succeedCnt, failedCnt,
                JSONArray.toJSONString(failedList));
            result = "导入成功" + succeedCnt + "条数据，失败" + failedCnt + "条数据";
        }
        return result;
    }

    /**
     * 将指定了副本名称的实体转给指定的副本运行
     *
     * @param rs
     * @param ids 实体ID
     * @param newReplicaName 副本名称
     * @return 执行结果
     */
    @SDK.MethodService
    public Map<String, Object> scheduleReplica(RecordSet rs, final List<String> ids,
        final String newReplicaName) {
        // The result map carries success and, on failure, msg.
        HashMap<String, Object> result = new HashMap<>(2);
        // 查询实体
        Filter entityFilter = Filter.in("id", ids);
        // Ids that are not found are dropped, and only the found ids receive Redis entries.
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity")
            .search(entityFilter, Stream.of("id", "networkmode").collect(Collectors.toList()),
                100000, 0, "");
        if (CollectionUtils.isEmpty(entityMapList)) {
            logger.error("scheduleReplica-->设备不存在[{}]", JSONObject.toJSONString(ids));
            result.put("success", false);
            result.put("msg", "设备不存在");
            return result;
        }
        // Any smdcConn entity aborts the whole batch before Redis is touched. Gateway-connected
        // and direct entities pass.
        for (Map<String, Object> entityMap : entityMapList) {
            String networkmode = (String) entityMap.get("networkmode");
            if ("smdcConn".equals(networkmode)) {
                logger.info("scheduleReplica-->子设备不能调度[{}]", entityMap.get("id"));
                result.put("success", false);
                result.put("msg", "子设备不能调度");
                return result;
            }
        }

        List<String> entityIds =
            entityMapList.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());

        // The service name is the replica name up to its last hyphen, e.g. "iiot-thing-2" gives
        // "iiot-thing". A name without a hyphen makes substring throw.
        String serviceName = newReplicaName.substring(0, newReplicaName.lastIndexOf("-"));

        // 在redis中写入实体连接关系，dispatchReplicaName记录调度指定的副本
        long currentTimeMillis = System.currentTimeMillis();
        RecordSet redisRs = rs.getMeta().get("redis_utils");
        // All entities share one connectTs. dispatchReplicaName keeps the replica chosen by
        // scheduling alongside the live replicaName.
        for (String entityId : entityIds) {
            String redisKey = String.format("iiot:entity_connect:%s", entityId);
            Map<String, Object> redisHash = new HashMap<>();
            redisHash.put("serviceName", serviceName);
            redisHash.put("replicaName", newReplicaName);
            redisHash.put("connectTs", currentTimeMillis);
            redisHash.put("dispatchReplicaName", newReplicaName);
            redisRs.call("hmset", redisKey, redisHash);
        }

        String entityAllChannel = "iiot:queue:data:entity:all";
        String entityIdStr = String.join(",", entityIds);

        // The broadcast names the entities and the chosen replica, e.g.
        // "disconnectWithOutReplica|e1,e2|iiot-thing-2". It is published only after every hash has
        // been written.
        String entityUpdateMessage =
            String.format("disconnectWithOutReplica|%s|%s", entityIdStr, newReplicaName);

        // 通知物联服务更换副本调度
        rs.getMeta().get("redis_utils").call("publish", entityAllChannel, entityUpdateMessage);
        result.put("success", true);
        return result;
    }

    /**
     * Moves entities and their enabled children from their current service to serviceName with a
     * delete message, a one-second wait and an add message. This mirrors branch c of schedule but
     * runs without checkParams or checkGateway. When no entity has a service, oldServiceName is ""
     * and the delete goes to channel "iiot:queue:data:".
     */
    public Map<String, Object> processScheduleReplica(RecordSet rs,
        final List<String> entityIds, final String serviceName) {
        HashMap<String, Object> result = new HashMap<>(2);

        // 查询当前实体运行的服务
        List<Map<String, Object>> valuesList = searchAllDevice(rs, Filter.in("id", entityIds));
        Set<String> serviceNames =
            valuesList.stream().map(p -> MapUtils.getString(p, "serviceName")).collect(Collectors.toSet());
        serviceNames.remove("");
        serviceNames.remove(null);
        // When entities are spread over several services, only the first name the set yields
        // receives the delete.
        String oldServiceName =
            CollectionUtils.isEmpty(serviceNames) ? "" : new ArrayList<>(serviceNames).get(0);

        // 通过redis向原服务发布delete消息，休眠1s，再向新服务发布add消息
        List<Map<String, Object>> deviceList =
            (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity")
                .call("search_origin", Filter.equal("is_enable", "1").and(Filter.in("gateway", entityIds)),
                    Collections.singletonList("id"), 100000, 0, "");

        List<String> deviceIdList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(deviceList)) {
            deviceIdList =
                deviceList.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
        }

        List<String> allDeviceIds = new ArrayList<>(entityIds);
        allDeviceIds.addAll(deviceIdList);
        allDeviceIds.addAll(entityIds);
        // entityIds is added twice; distinct and the sort leave each id once, in a fixed order.
        allDeviceIds = allDeviceIds.stream().distinct().collect(Collectors.toList());

        Collections.sort(allDeviceIds);
        String channel = String.format("iiot:queue:data:%s", oldServiceName);
        rs.getMeta().get("redis_utils")
            .call("publish", channel, String.format("delete|%s", String.join(",", allDeviceIds)));
        // An interrupt returns success false after the delete has already been sent, so the add
        // message is never published.
        try {
            // 等待1s
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            logger.error("scheduleReplica-->等待异常", e);
            result.put("success", false);
            result.put("msg", "等待异常");
            return result;
        }
        channel = String.format("iiot:queue:data:%s", serviceName);
        rs.getMeta().get("redis_utils")
            .call("publish", channel, String.format("add|%s", String.join(",", allDeviceIds)));

        logger.info("scheduleReplica-->踢下线设备，从原来的服务[{}]中删除：[{},{}]", oldServiceName,
            String.join(",", entityIds), String.join(",", deviceIdList));

        return null;
    }

    /**
     * Reads candidate services from iiot_service_load_score after setting its token, and returns
     * each entry's "service" value. A null or empty list raises AppException.
     */
    private List<String> getReplicaNames(RecordSet rs) {
        RecordSet iiotServiceLoadScore =
            rs.getMeta().get("iiot_service_load_score");
        CommonUtils.setToken(iiotServiceLoadScore);
        List<Map<String, Object>> maplist =
            (List<Map<String, Object>>) iiotServiceLoadScore.call("recommendServiceList");
        if (maplist == null || maplist.isEmpty()) {
            throw new AppException("没有可用的服务节点，请确保系统中有正常运行的物联服务");
        }
        return maplist.stream().map(p -> MapUtils.getString(p, "service"))
            .collect(Collectors.toList());
    }
}
