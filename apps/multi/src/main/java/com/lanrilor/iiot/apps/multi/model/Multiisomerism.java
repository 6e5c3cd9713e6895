/*
 * Defines a business model whose records link an uploaded image or video file to an existing thing
 * entity, and exposes one upload service that builds them. The service checks the file list and
 * the entity_id and file_type request parameters, then confirms the entity exists through the
 * iiot_thing_entity model's search. It passes the files to base_file's upload and creates one
 * record from the first upload result. Every outcome comes back as a one-element list holding a
 * map with a success flag and, on failure, an errorMsg. Each failed check returns at once, before
 * any upload or create.
 */
package com.lanrilor.iiot.apps.multi.model;

import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.MultipartFileWrapper;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName Multiisomerism
 */
@SDK.Model(name = "iiot_multiisomerism", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "多源异构")
public class Multiisomerism extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    static Property file_id = ((StringProperty) (Object) Property.String().displayName("文件id")).tooltips("请输入文件id");
    /**
     * The enum keys image and video match the strings accepted in uploadForModel, so a new type
     * must be added in both places.
     */
    static Property file_type = Property.Enum()
            .displayName("类型")
            .tooltips("请输入类型")
            .values(new LinkedHashMap<String, String>() {
                {
                    this.put("image", "图片");
                    this.put("video", "视频");
                }
            });
    static Property file_name = ((StringProperty) (Object) Property.String().displayName("文件名")).tooltips("请输入文件名");
    static Property file_path = ((StringProperty) (Object) Property.String().displayName("文件路径")).tooltips("请输入文件路径");
    static Property entity_id = ((StringProperty) (Object) Property.String().displayName("实体id")).tooltips("请输入物实体id");

    @SDK.MethodService(description = "文件上传")
    public List<Map> uploadForModel(RecordSet recordSet, List<MultipartFileWrapper> files){
        // resultItem is placed in result before it is filled, so later puts appear in the returned
        // list; success starts true and each failed check sets it to false.
        List<Map> result=new ArrayList<>();
        Map<String,Object> resultItem=new HashMap<>();
        result.add(resultItem);
        resultItem.put("success",true);
        if (files==null || files.size()==0){
            resultItem.put("success",false);
            resultItem.put("errorMsg","请选择文件");
            return result;
        }
        // entity_id and file_type come from the current HTTP request stored in the context under
        // "request", not from the record set, so this only works when called within a request.
        HttpServletRequest httpServletRequest= (HttpServletRequest) BaseContextHandler.get("request");
        String entityId=httpServletRequest.getParameter("entity_id");
        String fileType=httpServletRequest.getParameter("file_type");
        if (StringUtils.isBlank(entityId)){
            resultItem.put("success",false);
            resultItem.put("errorMsg","实体id不能为空");
            return result;
        }
        if (StringUtils.isBlank(fileType)){
            resultItem.put("success",false);
            resultItem.put("errorMsg","文件类型不能为空");
            return result;
        }
        // The comparison is case-sensitive, so "Image" or "VIDEO" is rejected.
        if (!"image".equals(fileType) && !"video".equals(fileType)){
            resultItem.put("success",false);
            resultItem.put("errorMsg","文件类型只支持image和video");
            return result;
        }
        //根据entityId判断物实体是否存在
        Filter filter=Filter.equal("id",entityId);
        List<String> properties=new ArrayList<>();
        // Only id is requested because the search result is used just to test whether the entity
        // exists.
        properties.add("id");
        List<Map<String,Object>> entityList= (List<Map<String, Object>>) recordSet.getMeta().get("iiot_thing_entity").call("search",filter,properties,1,0,null);
        if (entityList == null || entityList.size() == 0){
            resultItem.put("success",false);
            resultItem.put("errorMsg","物实体"+entityId+"不存在");
            return result;
        }
        //文件上传
        List<Map<String,Object>> fileDatas= (List<Map<String, Object>>) recordSet.getMeta().get("base_file").call("upload",files);
        if (fileDatas == null || fileDatas.size() == 0){
            resultItem.put("success",false);
            resultItem.put("errorMsg","文件上传失败，请稍后重试");
            return result;
        }
        // Only the first element is used, so one record is created per call even if several files
        // were sent.
        Map<String,Object> fileItem=fileDatas.get(0);
        String fileName= (String) fileItem.get("name");
        String fileId= (String) fileItem.get("id");
        // The stored path is the upload result's key entry.
        String filePath= (String) fileItem.get("key");
        //上传成功后创建关联数据
        Map<String,String> valueMap=new HashMap<>();
        valueMap.put("file_id", fileId);
        valueMap.put("file_type", fileType);
        valueMap.put("file_name", fileName);
        valueMap.put("entity_id", entityId);
        valueMap.put("file_path", filePath);
        List<Map<String,String>> valueMaps=new ArrayList<>();
        valueMaps.add(valueMap);
        // The create result is not checked, so success stays true once the upload returned data.
        recordSet.call("create",valueMaps);
        return result;
    }
}
