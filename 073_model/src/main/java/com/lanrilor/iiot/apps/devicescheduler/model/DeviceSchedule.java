/*
 * Presents enabled thing entities as schedulable devices and moves them between services over
 * Redis. Device rows come from the iiot_thing_entity record set. They are enriched with the
 * service each device runs in, taken from the ApiProxy record set's getAllData and
 * searchAllServiceNames calls. search and count both go through searchAllDevice, which turns the
 * caller's filter into an entity filter, enriches the rows, then applies the service-related
 * conditions in memory. schedule first runs checkParams and checkGateway, then publishes
 * "delete|ids" and/or "add|ids" messages on iiot:queue:data:<service>. Last, it cancels
 * registration for selected devices whose current service is reported invalid.
 */
package com.lanrilor.iiot.apps.devicescheduler.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_device_schedule", displayName = "设备调度模型", type = SDK.Model.ModelType.Data)
public class DeviceSchedule extends Model {
    static final Logger logger = LoggerFactory.getLogger(DeviceSchedule.class);

    /**
     * name, mark, entity_type, sie_online, networkmode and gateway are read from the entity record
     * set. isSchedule, serviceName and serviceStatus are computed per row by searchAllDevice.
     */
    static Property name = Property.String().displayName("设备名称");
    static Property mark = Property.String().displayName("设备标识");
    static Property entity_type = ((EnumProperty) Property.Enum().displayName("设备类型"))
            .values(new LinkedHashMap<String, String>() {
                {
                    put("1", "设备");
                    put("2", "网关");
                    put("3", "SMDC");
                }
            });
    static Property sie_online = ((EnumProperty) Property.Enum().displayName("状态"))
            .values(new LinkedHashMap<String, String>() {
                {
                    put("1", "在线");
                    put("2", "离线");
                    put("3", "未激活");
                }
            });
    /**
     * schedule treats only the value "directConn" as a direct connection; every other value is
     * handled as a device behind a gateway.
     */
    static Property networkmode = ((EnumProperty) Property.Enum().displayName("连接方式"))
            .values(new LinkedHashMap<String, String>() {
                {
                    put("directConn", "直接连接");
                    put("gatewayConn", "通过网关连接");
                    put("smdcConn", "通过SMDC连接");
                }
            });
    static Property gateway = Property.ManyToOne("iiot_thing_entity").displayName("关联网关");
    static Property isSchedule = Property.Boolean().displayName("是否已调度");
    static Property serviceName = Property.String().displayName("服务名称");
    /**
     * A row gets "normal" only when its service's isValid is TRUE, "abnormal" otherwise (including
     * a service missing from the service list), and "" when the device is not scheduled.
     */
    static Property serviceStatus = ((EnumProperty) Property.Enum().displayName("服务状态"))
            .values(new LinkedHashMap<String, String>() {
                {
                    put("normal", "正常");
                    put("abnormal", "异常");
                }
            });

    /**
     * 查询设备信息
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order)throws InterruptedException {
        //判断如何过滤条件为空，抛出异常
        if (filter == null || filter.isEmpty()) {
            throw new AppException("请输入搜索条件");
        }
        // Every search blocks the caller for two seconds before querying; an interrupt propagates
        // as the declared InterruptedException.
        Thread.sleep(2000);
        List<Map<String, Object>> valuesList = searchAllDevice(rs, filter);
        //判断如果是空的，直接返回空数据
        if (CollectionUtils.isEmpty(valuesList)) {
            return valuesList;
        }
        // Paging happens in memory over the fully built list, e.g. offset 20 and limit 10 return
        // elements 20 to 29; the properties and order arguments are not applied here.
        return valuesList.stream().skip(offset).limit(limit).collect(Collectors.toList());
    }

    /**
     * 统计数据
     */
    @Override
    public long count(RecordSet rs, Filter filter) {
        //判断如果过滤条件为空，返回0
        if (filter == null || filter.isEmpty()) {
            // Unlike search, an empty filter yields 0 here instead of an exception, so
            // searchAllDevice's own check is never reached from count.
            return 0;
        }
        List<Map<String, Object>> valuesList = searchAllDevice(rs, filter);
        //判断如果是空的，直接返回空数据
        if (CollectionUtils.isEmpty(valuesList)) {
            return 0;
        }
        // The size is taken after the in-memory service filters, so it matches the list that
        // search pages over.
        return valuesList.size();
    }

    /**
     * 获取服务名称
     *
     * @param rs      recordset对象
     * @param isValid 服务状态，不传则代表所有
     * @return 服务清单
     */
    @SDK.MethodService(name = "getServiceNames", description = "获取正在运行的服务列表", auth = "getServiceNames")
    public List<String> getServiceNames(RecordSet rs, Boolean isValid) {
        RecordSet sideCar = rs.getMeta().get("ApiProxy");
        List<Map<String, Object>> services = (List<Map<String, Object>>) sideCar.call("searchAllServiceNames", "iiot_thing");
        // Collectors.toMap throws IllegalStateException if two services share a name.
        Map<String, Boolean> serviceMap = services.stream().collect(Collectors.toMap(p -> MapUtils.getString(p, "name"),
                p -> MapUtils.getBoolean(p, "isValid")));
        // A null isValid means no status filter: every service name is returned.
        if (isValid == null) {
            return services.stream().map(p -> MapUtils.getString(p, "name")).collect(Collectors.toList());
        }
        // getBooleanValue reads a missing isValid as false, so asking for false also returns
        // services that lack the flag.
        return services.stream().filter(p -> MapUtils.getBooleanValue(p, "isValid") == isValid).map(p -> MapUtils.getString(p, "name"))
                .collect(Collectors.toList());
    }

    /**
     * 调度
     *
     * @param rs          recordset对象
     * @param ids         启动设备的ID清单
     * @param serviceName 启动的服务名称
     * @return true/false
     */
    @SDK.MethodService(name = "schedule", description = "调度", auth = "schedule")
    public boolean schedule(RecordSet rs, List<String> ids, String serviceName) {
        // Rejects empty ids, a blank serviceName or a target service that is already full, before
        // any device lookup.
        checkParams(rs, ids, serviceName);

        // Only enabled ids come back, each enriched with its current serviceName and
        // serviceStatus.
        List<Map<String, Object>> valuesList = searchAllDevice(rs, Filter.in("id", ids));
        //判断传入的ID是否运行在多个服务中
        Set<String> serviceNames = valuesList.stream().map(p -> MapUtils.getString(p, "serviceName")).collect(Collectors.toSet());
        // Unscheduled rows carry "" as serviceName, so after these removals only real services
        // remain: devices in svcA plus unscheduled ones give {svcA} and pass, while svcA plus svcB
        // is rejected.
        serviceNames.remove("");
        serviceNames.remove(null);
        if (serviceNames.size() > 1) {
            throw new AppException("禁止一次性调度运行在不同服务中的设备");
        }
        //原服务名称
        String oldServiceName = CollectionUtils.isEmpty(serviceNames) ? "" : new ArrayList<>(serviceNames).get(0);
        // The move branch runs only when the selection already runs in a service other than the
        // target.
        if (!serviceName.equals(oldServiceName) && !StringUtils.isBlank(oldServiceName)) {//表示原来的服务名称和现在的服务名称不一样
            // checkGateway then requires the selection to contain every enabled device under each
            // of these gateways.
            List<String> gateways = valuesList.stream().filter(p -> !"directConn".equals(p.get("networkmode"))).
                    map(p -> MapUtils.getString(p, "gateway")).distinct().collect(Collectors.toList());
            checkGateway(rs, gateways, valuesList);

            //如果新的服务名称和老的不一样，移除与其相关的所有设备，包括直连以及网关下面的结点,因此需要取出所有的网关以及网关下面的设备
            Set<String> directConnDevices = valuesList.stream().filter(p -> "directConn".equals(p.get("networkmode"))).
                    map(p -> MapUtils.getString(p, "id")).collect(Collectors.toSet());
            // Gateway ids join the direct ids so the next query also finds children whose parent
            // is a selected direct device or one of these gateways.
            directConnDevices.addAll(gateways);
            List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").
                    call("search_origin", Filter.equal("is_enable", "1").and(Filter.in("gateway", directConnDevices)), Collections.singletonList("id"), 100000, 0, "");
            List<String> deviceIdList = deviceList.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
            List<String> allDeviceIds = new ArrayList<>(ids);
            allDeviceIds.addAll(deviceIdList);
            allDeviceIds.addAll(gateways);
            // Deduplicated and sorted so the message lists each id once in a fixed order, e.g.
            // selected [b, a], child c and gateway g give "a,b,c,g".
            allDeviceIds = allDeviceIds.stream().distinct().collect(Collectors.toList());
            Collections.sort(allDeviceIds);

            String channel = String.format("iiot:queue:data:%s", oldServiceName);
            // The delete message goes to the old service's channel before the add message goes to
            // the new one.
            rs.getMeta().get("redis_utils").call("publish", channel, String.format("delete|%s", String.join(",", allDeviceIds)));

            try {
                // An interrupt here is rethrown as RuntimeException, so the add for the new
                // service is never published.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            //向新的服务redis中添加数据
            channel = String.format("iiot:queue:data:%s", serviceName);
            rs.getMeta().get("redis_utils").call("publish", channel, String.format("add|%s", String.join(",", allDeviceIds)));
        } else {//表示新老服务是一样的，只需要运行当前点为调度的点即可，这里注意了，因此需要运行直接连接的设备以及网关
            // Only unscheduled, non-direct devices contribute gateways here, so checkGateway does
            // not cover gateways whose selected children are already scheduled.
            List<String> gateways = valuesList.stream().filter(p -> "".equals(MapUtils.getString(p, "serviceName", "")) && !"directConn".equals(p.get("networkmode")))
                    .map(p -> MapUtils.getString(p, "gateway")).distinct().collect(Collectors.toList());
            checkGateway(rs, gateways, valuesList);

            //如果新的服务名称和老的一样，只需将未调度的设备添加至redis
            Set<String> directConnDevices = valuesList.stream().filter(p -> "directConn".equals(p.get("networkmode"))).
                    map(p -> MapUtils.getString(p, "id")).collect(Collectors.toSet());
            directConnDevices.addAll(gateways);
            List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").
                    call("search_origin", Filter.equal("is_enable", "1").and(Filter.in("gateway", directConnDevices)), Collections.singletonList("id"), 100000, 0, "");
            List<String> deviceIdList = deviceList.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
            List<String> allDeviceIds = new ArrayList<>(ids);
            allDeviceIds.addAll(deviceIdList);
            allDeviceIds.addAll(gateways);
            // Every candidate is looked up again to read its current assignment. Only rows with an
            // empty serviceName are published, so a selected device a that is unscheduled and a
            // child c already in the target yield just "a".
            List<Map<String, Object>> allValuesList = searchAllDevice(rs, Filter.in("id", allDeviceIds));
            List<String> scheduleDeviceIds = allValuesList.stream().filter(p -> "".equals(MapUtils.getString(p, "serviceName", "")))
                    .map(p -> MapUtils.getString(p, "id")).distinct().sorted().collect(Collectors.toList());
            String channel = String.format("iiot:queue:data:%s", serviceName);
            // If nothing is left unscheduled, String.join gives "" and the message is "add|".
            rs.getMeta().get("redis_utils").call("publish", channel, String.format("add|%s", String.join(",", scheduleDeviceIds)));
        }

        //解调度老服务中运行的服务异常的设备
        Map<String, Set<String>> abnormalServiceMap = new HashMap<>();
        Set<String> directConnIds = new HashSet<>();
        for (Map<String, Object> values : valuesList) {
            if ("abnormal".equals(values.get("serviceStatus"))) {
                String curServiceName = MapUtils.getString(values, "serviceName");
                // One set of ids per abnormal service, so each service gets a single cancel call
                // below.
                abnormalServiceMap.computeIfAbsent(curServiceName, p -> new HashSet<>());
                abnormalServiceMap.get(curServiceName).add(MapUtils.getString(values, "id"));
                //存在状态为异常的服务，而且是直连，可能是在调度的时候有其他人正在调度其他设备，导致当前该设备处于异常的服务中，因此需要将此设备解调度
                //如果是网关-只需要将与网关相关的设备都添加至此清单即可
                if ("directConn".equals(values.get("networkmode"))) {
                    directConnIds.add(MapUtils.getString(values, "id"));
                } else {
                    String gateway = MapUtils.getString(values, "gateway");
                    // For a gateway-connected device, its gateway goes both into the child lookup
                    // and into that service's cancel set.
                    directConnIds.add(gateway);
                    abnormalServiceMap.get(curServiceName).add(gateway);
                }
            }
        }
        // Fetches id and gateway of enabled children of those direct devices and gateways, so
        // whole subtrees can be cancelled.
        List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").
                call("search_origin", Filter.equal("is_enable", "1").and(Filter.in("gateway", directConnIds)), Arrays.asList("id", "gateway"), 100000, 0, "");
        //取消调度
        RecordSet sideCar = rs.getMeta().get("ApiProxy");
        for (Map.Entry<String, Set<String>> abnormalServiceEntry : abnormalServiceMap.entrySet()) {
            String curServiceName = abnormalServiceEntry.getKey();
            Set<String> curDeviceIds = abnormalServiceEntry.getValue();
            //添加当前网关关联的节点
            List<String> subDeviceIds = deviceList.stream().filter(p -> curDeviceIds.contains(MapUtils.getString(p, "gateway"))).map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
            curDeviceIds.addAll(subDeviceIds);//将直连和网关相关的设备都加入到此清单中
            // Only an explicit FALSE counts as failure, so a null result is logged as success and
            // not retried.
            Boolean succeed = (Boolean) sideCar.call("cancelRegisterResourcesToService", curDeviceIds, curServiceName);
            logger.info("cancelRegisterResourcesToService({},{})，{}", curDeviceIds, curServiceName, Boolean.FALSE.equals(succeed) ? "失败" : "成功");
            int i = 0;//重试次数
            try {
                // At most ten retries, 200 ms apart; e.g. false on the first call and the next
                // three, then true, gives four retries. An interrupt ends retrying for this
                // service only, and the loop moves on to the next one.
                while (i++ < 10 && Boolean.FALSE.equals(succeed)) {
                    Thread.sleep(200);
                    succeed = (Boolean) sideCar.call("cancelRegisterResourcesToService", curDeviceIds, curServiceName);
                    logger.warn("cancelRegisterResourcesToService重试{}次，{}", i, Boolean.FALSE.equals(succeed) ? "失败" : "成功");
                }
            } catch (InterruptedException e) {
            }
        }
        // Returns true whenever nothing was thrown; failed cancellations show up only in the log.
        return true;
    }

    private List<Map<String, Object>> searchAllDevice(RecordSet rs, Filter filter) {
        //判断如何过滤条件为空，抛出异常
        if (filter == null || filter.isEmpty()) {
            throw new AppException("请输入搜索条件");
        }
        // These three conditions are not entity columns, so they are read here and applied after
        // enrichment. serviceName must be a String and isSchedule a Boolean, or the casts throw
        // ClassCastException.
        String service = (String) filter.getParameter("serviceName");
        Object serviceStatus = filter.getParameter("serviceStatus");
        Boolean isSchedule = (Boolean) filter.getParameter("isSchedule");
        Filter entityFilter = changeToEntityFilter(filter);

        List<String> properties = Arrays.asList("name", "mark", "entity_type", "sie_online", "networkmode", "gateway");
        // A limit of 100000000 asks for every matching enabled entity in one call.
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").
                call("search_origin", entityFilter, properties, 100000000, 0, "");
        //判断如果是空的，直接返回空数据
        if (CollectionUtils.isEmpty(valuesList)) {
            return valuesList;
        }
        RecordSet sideCar = rs.getMeta().get("ApiProxy");
        List<Map<String, Object>> services = (List<Map<String, Object>>) sideCar.call("searchAllServiceNames", "iiot_thing");
        Map<String, Boolean> serviceMap = services.stream().collect(Collectors.toMap(p -> MapUtils.getString(p, "name"),
                p -> MapUtils.getBoolean(p, "isValid")));
        //获取所有redis缓存库中的数据
        Map<String, List<String>> allDataMap = (Map<String, List<String>>) sideCar.call("getAllData");
        //将所有的redis缓存库中的设备ID与服务名称作为map的key与value保存起来
        Map<String, String> allDeviceServiceMap = new HashMap<>();
        for (Map.Entry<String, List<String>> allDataEntry : allDataMap.entrySet()) {
            String serviceName = allDataEntry.getKey();
            List<String> deviceIds = allDataEntry.getValue();
            for (String deviceId : deviceIds) {
                // If an id is listed under several services, the entry iterated last wins.
                allDeviceServiceMap.put(deviceId, serviceName);
            }
        }
        for (Map<String, Object> values : valuesList) {
            String id = MapUtils.getString(values, "id");
            if (allDeviceServiceMap.containsKey(id)) {
                String serviceName = allDeviceServiceMap.get(id);
                values.put("serviceName", serviceName);
                // A service that is missing from searchAllServiceNames, or has a null isValid,
                // makes the row "abnormal".
                values.put("serviceStatus", Boolean.TRUE.equals(serviceMap.get(serviceName)) ? "normal" : "abnormal");
                values.put("isSchedule", true);
            } else {
                values.put("serviceName", "");
                values.put("serviceStatus", "");
                values.put("isSchedule", false);
            }
        }
        //判断是二次过滤
        if (isSchedule != null) {
            // Keeps rows whose computed scheduled flag matches the requested one.
            valuesList = valuesList.stream().filter(p -> MapUtils.getBoolean(p, "isSchedule") == isSchedule).collect(Collectors.toList());
        }
        if (serviceStatus != null) {
            // Compared with equals, so the value must be the exact string "normal" or "abnormal".
            valuesList = valuesList.stream().filter(p -> serviceStatus.equals(p.get("serviceStatus"))).collect(Collectors.toList());
        }
        if (StringUtils.isNotBlank(service)) {
            // % signs are stripped and the rest must match exactly, e.g. "%svcA%" keeps only rows
            // in svcA.
            String serviceName = service.replace("%", "");
            valuesList = valuesList.stream().filter(p -> serviceName.equals(p.get("serviceName"))).collect(Collectors.toList());
        }
        return valuesList;
    }

    /**
     * Translates only id (in), name (like), gateway, entity_type and networkmode (equal) and
     * always requires is_enable = "1"; every other key in the caller's filter is dropped.
     */
    private Filter changeToEntityFilter(Filter filter) {
        Object name = filter.getParameter("name");
        Object gateway = filter.getParameter("gateway");
        Object entity_type = filter.getParameter("entity_type");
        Object networkmode = filter.getParameter("networkmode");
        Object ids = filter.getParameter("id");

        //只查询已启用的设备
        Filter entityFilter = Filter.equal("is_enable", "1");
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
     * 校验参数合法性
     *
     * @param rs          recordset对象
     * @param ids         调度的设备清单
     * @param serviceName 服务名称
     */
    private void checkParams(RecordSet rs, List<String> ids, String serviceName) {
        if (CollectionUtils.isEmpty(ids)) {
            throw new AppException("调度的设备不能为空");
        }
        if (StringUtils.isBlank(serviceName)) {
            throw new AppException("调度的服务不能为空");
        }
        //校验服务中已有的设备数量不能达到配置的最大值
        RecordSet sideCar = rs.getMeta().get("ApiProxy");
        List<String> deviceIds = (List<String>) sideCar.call("searchResourceByService", serviceName);
        //获取最大值
        int max = 10000;//默认最大值为一万
        // Reads server.maxdevicenum with "10000" as default; a non-numeric value keeps max at
        // 10000. For example "500" sets max to 500, and a service already running 500 devices is
        // refused.
        String maxConfig = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "server.maxdevicenum", "10000");
        if (NumberUtils.isCreatable(maxConfig)) {
            max = NumberUtils.createInteger(maxConfig);
        }
        // Only the service's current device count is checked; the size of ids is not added to it.
        if (deviceIds.size() >= max) {
            throw new AppException(String.format("服务%s运行的设备数量%s已达到指定的最大值%s，调度失败", serviceName, deviceIds.size(), max));
        }
    }

    /**
     * 校验同一网关/SMDC下面的设备是否全部选择。
     *
     * @param rs         recordset对象
     * @param gateways   SMDC或者网关的清单
     * @param valuesList 查询出来的设备列表
     */
    private void checkGateway(RecordSet rs, List<String> gateways, List<Map<String, Object>> valuesList) {
        // With no gateways the check is skipped.
        if (CollectionUtils.isNotEmpty(gateways)) {
            List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").
                    call("search_origin", Filter.equal("is_enable", "1").and(Filter.in("gateway", gateways)), Collections.singletonList("gateway"), 100000, 0, "");
            for (String gateway : gateways) {
                Set<String> sDeviceIds = valuesList.stream().filter(p -> gateway.equals(p.get("gateway"))).map(p -> MapUtils.getString(p, "id")).collect(Collectors.toSet());
                Set<String> eDeviceIds = deviceList.stream().filter(p -> gateway.equals(p.get("gateway"))).map(p -> MapUtils.getString(p, "id")).collect(Collectors.toSet());
                // Both sets must be equal: if gateway g has enabled children x and y, selecting
                // only x throws, and so does selecting a device not found under g.
                boolean hasSameItem = sDeviceIds.containsAll(eDeviceIds) && eDeviceIds.containsAll(sDeviceIds);
                if (!hasSameItem) {
                    throw new AppException("同一SMDC/网关下的所有设备必须同时调度");
                }
            }
        }
    }
}
