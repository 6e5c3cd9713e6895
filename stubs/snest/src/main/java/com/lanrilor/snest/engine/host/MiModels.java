/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.host;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Host models of the screen designer ("MI"): data sets, data sources, design resources; plain records. */
public final class MiModels {
    private MiModels() {
    }

    private static final Pattern PARAM = Pattern.compile("@([A-Za-z_][A-Za-z0-9_]*)");

    /** A data set: a stored API / websocket source of screen data. */
    @SDK.Model(name = "mi_base_data_set", displayName = "数据集", type = SDK.Model.ModelType.Buss)
    public static class MiBaseDataSet extends Model {
        static Property name = Property.String().displayName("名称");
        static Property type = Property.String().displayName("类型");
        static Property description = Property.String().displayName("描述");
        static Property dataSource = Property.String().displayName("数据源");
        static Property stationAddress = Property.String().displayName("地址");
        static Property methodType = Property.String().displayName("请求方式");
        static Property header = Property.Text().displayName("请求头");
        static Property requiredParameters = Property.Text().displayName("请求参数");
        static Property dealFun = Property.Text().displayName("处理函数");

        /** The template with each @name replaced by the value of the parameter of that name. */
        public String getParams(RecordSet rs, Object template, List<Map<String, Object>> params) {
            String text = template == null ? "{}" : template.toString();
            if (params != null) {
                for (Map<String, Object> p : params) {
                    Object key = p.get("name");
                    Object value = p.containsKey("value") ? p.get("value") : p.get("defaultValue");
                    if (key != null && value != null) {
                        text = text.replace("@" + key, value.toString());
                    }
                }
            }
            return text;
        }

        /** The @name parameters its request template names. */
        public List<Map<String, Object>> parseParameter(RecordSet rs, Map<String, Object> dataSet) {
            Set<String> names = new LinkedHashSet<>();
            Matcher m = PARAM.matcher(String.valueOf(dataSet.get("requiredParameters")));
            while (m.find()) {
                names.add(m.group(1));
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (String n : names) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("name", n);
                out.add(p);
            }
            return out;
        }

        /** Calls the data set's address (its data source's url + stationAddress) and answers the body. */
        public Map<String, Object> executeAPI(RecordSet rs, Map<String, Object> dataSet, List<Map<String, Object>> params, boolean isFreshMeta) throws Exception {
            List<Map<String, Object>> sets = rs.search(Filter.equal("id", dataSet.get("id")), null, 1, 0, "");
            if (sets.isEmpty()) {
                throw new AppException("数据集不存在");
            }
            Map<String, Object> set = sets.get(0);
            List<Map<String, Object>> sources = rs.getMeta().get("mi_base_data_source").search(Filter.equal("id", set.get("dataSource")), Arrays.asList("url"), 1, 0, "");
            String url = (sources.isEmpty() ? "" : String.valueOf(sources.get(0).get("url"))) + (set.get("stationAddress") == null ? "" : set.get("stationAddress"));
            Map<String, Object> headers = JSON.parseObject(getParams(rs, set.get("header"), params));
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
            if (headers != null) {
                headers.forEach((k, v) -> request.header(k, String.valueOf(v)));
            }
            if ("POST".equalsIgnoreCase(String.valueOf(set.get("methodType")))) {
                request.POST(HttpRequest.BodyPublishers.ofString(getParams(rs, set.get("requiredParameters"), params)));
            }
            HttpResponse<String> answer = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("dataSetMetaList", "{}");
            result.put("datas", answer.body());
            return result;
        }

        /** A stored websocket data set of that name and its data source. */
        public Map<String, Object> getWebSocketSetInfoByName(RecordSet rs, String name) {
            List<Map<String, Object>> sets = rs.search(Filter.equal("name", name), null, 1, 0, "");
            Map<String, Object> result = new LinkedHashMap<>();
            if (!sets.isEmpty()) {
                result.put("websocketSet", sets.get(0));
                List<Map<String, Object>> sources = rs.getMeta().get("mi_base_data_source").search(Filter.equal("id", sets.get(0).get("dataSource")), null, 1, 0, "");
                result.put("websocketSource", sources.isEmpty() ? null : sources.get(0));
            }
            return result;
        }
    }

    /** A data source of the screen designer (API server, websocket server, broker). */
    @SDK.Model(name = "mi_base_data_source", displayName = "数据源", type = SDK.Model.ModelType.Buss)
    public static class MiBaseDataSource extends Model {
        static Property name = Property.String().displayName("名称");
        static Property type = Property.String().displayName("类型");
        static Property description = Property.String().displayName("描述");
        static Property uri = Property.String().displayName("uri");
        static Property url = Property.String().displayName("url");
        static Property host = Property.String().displayName("主机");
        static Property user = Property.String().displayName("用户");
        static Property password = Property.String().displayName("密码");
        static Property vhost = Property.String().displayName("vhost");
        static Property clientId = Property.String().displayName("clientId");
        static Property databaseName = Property.String().displayName("数据库");
        static Property actualTimeType = Property.String().displayName("实时类型");
        static Property mqProperties = Property.Text().displayName("MQ属性");
        static Property isInStorage = Property.Boolean().displayName("是否入库");
    }

    /** A screen design's resource: its data bindings ("expression"). */
    @SDK.Model(name = "mi_ida_resource", displayName = "设计资源", type = SDK.Model.ModelType.Buss)
    public static class MiIdaResource extends Model {
        static Property name = Property.String().displayName("名称");
        static Property expression = Property.Text().displayName("表达式");
    }
}
