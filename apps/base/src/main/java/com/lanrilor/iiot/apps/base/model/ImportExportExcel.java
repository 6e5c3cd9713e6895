/*
 * Moves tabular data between Excel workbooks and lists of column-name-to-value maps, keyed by
 * sheet name. fileImport fetches a workbook from a MinIO bucket configured through SysConfigUtils
 * and uses each sheet's header row as the map keys for the rows beneath it. fileExport and
 * exportWithStyle stream a workbook to the current HTTP response, taking each sheet's column
 * headers from the key order of its first row. exportWithStyle also registers EasyExcel write
 * handlers for bold headers, capped column widths, header-cell comments and column data
 * validation. Those handlers look sheets up by name in the same datasMap passed to the export, so
 * all the maps must agree on sheet names and header keys.
 */
package com.lanrilor.iiot.apps.base.model;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.metadata.data.CellData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.util.BooleanUtils;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.handler.RowWriteHandler;
import com.alibaba.excel.write.handler.SheetWriteHandler;
import com.alibaba.excel.write.handler.context.RowWriteHandlerContext;
import com.alibaba.excel.write.handler.context.SheetWriteHandlerContext;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.excel.write.style.column.AbstractColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.lanrilor.iiot.apps.base.utils.SysConfigUtils;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_importexportexcel", type = Model.ModelType.Data, displayName = "Excel导入导出模型")
public class ImportExportExcel extends BaseModel<ImportExportExcel> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportExportExcel.class);

    public void excelExport(RecordSet rs, Filter filter) {

    }

    public boolean excelImport(RecordSet rs, String fileId) {
        return false;
    }


    /**
     * excel读取
     * 从minio读取文件中各sheet的数据
     */
    public Map<String, List<Map<String, Object>>> fileImport(RecordSet rs, String fileId) {
        // Connection settings are read from system configuration on every call; only the bucket
        // name has a default.
        String minioEndpoint = SysConfigUtils.getByKey(rs, "minio.endpoint");
        String minioAccessKey = SysConfigUtils.getByKey(rs, "minio.accessKey");
        String minioSecretKey = SysConfigUtils.getByKey(rs, "minio.secretKey");
        String minioBucketName = SysConfigUtils.getByKeyOrDefault(rs, "minio.bucketName", "apps");

        OssProperties ossProperties = new OssProperties(minioEndpoint, minioAccessKey, minioSecretKey, minioBucketName);
        MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
        // The bucket is created when it does not exist yet; fileId is then read as an object key
        // in that bucket.
        if (!minioTemplate.bucketExists(minioBucketName)) {
            minioTemplate.makeBucket(minioBucketName);
        }

        InputStream inputStream = minioTemplate.getObject(minioBucketName, fileId);
        // 读取Excel文件
        ExcelReaderBuilder excelReaderBuilder = EasyExcel.read(inputStream);

        // The reader is built without a head class, so each row arrives as a Map of column index
        // to cell text, which matches the listener's type below.
        ExcelReader excelReader = excelReaderBuilder.build();
        try {
        // The sheet list is read first so that each sheet can be bound by name to its own
        // listener, with its own header and row lists.
        List<ReadSheet> sheets = excelReader.excelExecutor().sheetList();

        // The LinkedHashMap keeps sheets in the order their analysis finishes; a sheet whose
        // doAfterAllAnalysed never runs gets no entry.
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        List<ReadSheet> readSheetList = new ArrayList<>();
        // 循环读取sheet
        for (ReadSheet sheet : sheets) {
            // Per-sheet state that the listener captures: header names in column order, and the
            // row maps built from them.
            List<String> currentSheetHeads = new ArrayList<>();
            List<Map<String, Object>> currentSheetDatas = new ArrayList<>();

            ReadSheet readSheet = EasyExcel.readSheet(sheet.getSheetName()).
                    registerReadListener(new AnalysisEventListener<Map<Integer, String>>() {
                        @Override
                        public void onException(Exception exception, AnalysisContext context) throws Exception {
                            super.onException(exception, context);
                        }

                        @Override
                        public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
                            // Header texts are appended in map iteration order, and invoke later
                            // uses the column index as a position in this list, so this relies on
                            // the map yielding columns 0, 1, 2 in order.
                            if (MapUtils.isNotEmpty(headMap)) {
                                for (Map.Entry<Integer, String> entry : headMap.entrySet()) {
                                    currentSheetHeads.add(entry.getValue());
                                }
                            }
                        }

                        @Override
                        public void invoke(Map<Integer, String> data, AnalysisContext context) {
                            Map<String, Object> dataRow = new LinkedHashMap<>();
                            for (Integer integer : data.keySet()) {
                                // Cells whose column index has no header are dropped. For example,
                                // headers [Id, Name] and the row {0:"7", 1:"a", 2:"x"} give {Id=7,
                                // Name=a}. If two headers have the same text they collapse into
                                // one key, and the later column wins.
                                if (integer < currentSheetHeads.size()) {
                                    dataRow.put(currentSheetHeads.get(integer), data.get(integer));
                                }
                            }
                            // Every data row is kept, even one whose map ends up empty.
                            currentSheetDatas.add(dataRow);
                        }

                        @Override
                        public void extra(CellExtra extra, AnalysisContext context) {
                            super.extra(extra, context);
                        }

                        @Override
                        public void doAfterAllAnalysed(AnalysisContext context) {
                            // Runs once per sheet after its last row and publishes that sheet's
                            // rows under its name.
                            result.put(sheet.getSheetName(), currentSheetDatas);
                        }

                        @Override
                        public boolean hasNext(AnalysisContext context) {
                            return super.hasNext(context);
                        }
                    }).build();
            readSheetList.add(readSheet);
        }
        // All sheets are read in one call, so the source stream is consumed once; result is filled
        // by the listeners during this call.
        excelReader.read(readSheetList);
        return result;
        } finally {
            // finish releases the reader's temporary files and closes the source stream.
            excelReader.finish();
        }
    }

    /**
     * Writes every sheet of datas to the HTTP response as an xlsx attachment named fileName. A
     * null or empty map is rejected before any header is set. After the response is set up, any
     * failure while writing is logged and swallowed, so the caller gets no exception.
     */
    @MethodService(name = "fileExport", description = "excel导出")
    public void fileExport(RecordSet rs, Map<String, List<Map<String, Object>>> datas, String fileName) {
        if (datas == null || datas.size() == 0) {
            throw new AppException("excelExport导出数据不能为空");
        }
        // Puts the @file_return entry into the call's arguments before the body is written
        // directly to the response.
        rs.getMeta().getArguments().put("@file_return", "@file_return");
        // The response is taken from the per-request context, so this must run inside a request
        // where it has been stored.
        HttpServletResponse response = (HttpServletResponse) BaseContextHandler.get("response");
        String contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        response.setContentType(contentType);
        response.setCharacterEncoding("utf-8");
        // fileName is placed as-is after the utf-8'' prefix of the RFC 5987 filename* form, so the
        // caller must pass it already percent-encoded.
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName);
        try {
            ExcelWriterBuilder excelWriterBuilder = EasyExcel.write(response.getOutputStream());
            // Closing the writer through try-with-resources finishes the workbook and flushes it
            // to the response stream. Column widths follow the longest text in each column.
            try (ExcelWriter excelWriter = excelWriterBuilder.registerWriteHandler(new LongestMatchColumnWidthStyleStrategy()).build()) {
                int index = 0;
                for (String sheetName : datas.keySet()) {
                    // An empty row list stops the loop, so this sheet and every sheet after it are
                    // left out of the file.
                    if (datas.get(sheetName).size() == 0) {
                        break;
                    }
                    // The first row's key order fixes the header names. A first row that is null
                    // or has no keys throws an AppException, which the catch below logs.
                    Map<String, Object> firstRow = datas.get(sheetName).iterator().next();
                    if (firstRow == null || firstRow.size() == 0) {
                        throw new AppException("excelExport导出数据不能为空");
                    }
                    ArrayList<String> columns = new ArrayList<>(firstRow.keySet());
                    List<List<Object>> rowValues = new ArrayList<>();
                    // Values are taken in each map's own iteration order, not looked up by column
                    // name. Rows therefore line up with the headers only when every map yields its
                    // keys in the first row's order.
                    for (Map<String, Object> stringObjectMap : datas.get(sheetName)) {
                        List<Object> row = new ArrayList<>();
                        for (Object value : stringObjectMap.values()) {
                            // Timestamps are written as their toString text rather than as date
                            // cells.
                            if (value instanceof Timestamp) {
                                row.add(value.toString());
                            } else {
                                row.add(value);
                            }
                        }
                        rowValues.add(row);
                    }
                    // Sheet numbers start at 0 and count only the sheets actually written.
                    WriteSheet writeSheet = EasyExcel.writerSheet(index, sheetName).head(head(columns)).build();
                    excelWriter.write(rowValues, writeSheet);
                    index++;
                }
            }
        } catch (Exception e) {
            LOGGER.error("导出数据至EXCEL文件失败", e);
        }
    }

    /**
     * Works like fileExport, except that null or empty sheets are skipped instead of ending the
     * loop, and four handlers add styling. commentMaps maps sheet name to header name to comment
     * text. validationMaps maps sheet name to header name to a validation spec that
     * getSheetWriteHandler reads. Either map may be null. Failures during writing are logged, not
     * thrown.
     */
    public void exportWithStyle(RecordSet rs, String fileName, Map<String, List<Map<String, Object>>> datasMap,
                                Map<String, Map<String, String>> commentMaps, Map<String, Map<String, List<Object>>> validationMaps) {
        if (datasMap == null || datasMap.size() == 0) {
            throw new AppException("exportWithStyle导出数据不能为空,step1");
        }
        rs.getMeta().getArguments().put("@file_return", "@file_return");
        HttpServletResponse response = (HttpServletResponse) BaseContextHandler.get("response");
        String contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        response.setContentType(contentType);
        response.setCharacterEncoding("utf-8");
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName);
        HorizontalCellStyleStrategy headStyle = getHeadStyle();
        int sheetIndex = 0;

        try {
            ExcelWriterBuilder excelWriterBuilder = EasyExcel.write(response.getOutputStream());
            // The handlers set the header font and the column widths, add comments once the head
            // row is done, and add validations when each sheet is created.
            try (ExcelWriter excelWriter = excelWriterBuilder.registerWriteHandler(headStyle).registerWriteHandler(getColumnWidthStyle()).registerWriteHandler(getRowWriteHandler(datasMap, commentMaps)).registerWriteHandler(getSheetWriteHandler(datasMap, validationMaps)).build();) {
                for (String sheetName : datasMap.keySet()) {
                    List<Map<String, Object>> datas = datasMap.get(sheetName);
                    if (datas == null || datas.size() == 0) {
                        continue;
                    }
                    // The head is built from the first row's keys; the comment and validation
                    // handlers rebuild this same list to find a column index.
                    List<String> columns = new ArrayList<>(datas.get(0).keySet());
                    // Each row becomes its values in map order. Unlike fileExport, Timestamp
                    // values are passed through unchanged.
                    List<List<Object>> rowValues = datas.stream().map(p -> new ArrayList<>(p.values())).collect(Collectors.toList());
                    WriteSheet writeSheet = EasyExcel.writerSheet(sheetIndex, sheetName).head(head(columns)).build();
                    excelWriter.write(rowValues, writeSheet);
                    sheetIndex++;
                }
            }
        } catch (Exception ex) {
            LOGGER.error("导出异常", ex);
        }
    }

    // 头的策略
    private HorizontalCellStyleStrategy getHeadStyle() {
        //设置表头显示样式
        WriteCellStyle headWriteCellStyle = new WriteCellStyle();

        // The header font is bold, 14-point, named 宋体. The null content style passed below leaves
        // data cells unstyled.
        WriteFont headWriteFont = new WriteFont();
        headWriteFont.setFontHeightInPoints((short) 14);
        headWriteFont.setBold(true);
        headWriteFont.setFontName("宋体");
        headWriteCellStyle.setWriteFont(headWriteFont);
        return new HorizontalCellStyleStrategy(headWriteCellStyle, (WriteCellStyle) null);
    }

    /**
     * 设置表头数据
     */
    private List<List<String>> head(List<String> properties) {
        // Each column name becomes its own one-element list, which EasyExcel reads as a single
        // header row: [Id, Name] becomes [[Id], [Name]].
        return properties.stream().map(p -> new ArrayList<String>() {{
            add(p);
        }}).collect(Collectors.toList());
    }


    /**
     * 列宽度自动适应策略
     *
     */
    private AbstractColumnWidthStyleStrategy getColumnWidthStyle() {
        // A new strategy is created for each export, so the width cache below lasts for one
        // workbook only.
        return new AbstractColumnWidthStyleStrategy() {
            // Maps sheet number to column index to the widest measured value so far, in
            // characters.
            private final Map<Integer, Map<Integer, Integer>> CACHE = new HashMap<>();

            @Override
            protected void setColumnWidth(WriteSheetHolder writeSheetHolder, List<WriteCellData<?>> cellDataList, Cell cell, Head head, Integer integer, Boolean isHead) {
                // Header cells always count; data cells count only when EasyExcel supplies their
                // cell data.
                boolean needSetWidth = isHead || !CollectionUtils.isEmpty(cellDataList);
                if (needSetWidth) {
                    //从缓存中拿出列宽信息
                    Map<Integer, Integer> maxColumnWidthMap = CACHE.computeIfAbsent(writeSheetHolder.getSheetNo(), k -> new HashMap<>());
                    //计算列宽
                    Integer columnWidth = dataLength(cellDataList, cell, isHead);
                    // A negative length means the value type is not measured, so the column keeps
                    // its current width.
                    if (columnWidth >= 0) {
                        //最大只能60
                        if (columnWidth > 60) {
                            // Widths are capped at 60, and a column only ever gets wider because
                            // smaller values never overwrite the cache.
                            columnWidth = 60;
                        }
                        //从缓存中拿出列宽信息
                        Integer maxColumnWidth = maxColumnWidthMap.get(cell.getColumnIndex());
                        //将缓存的列信息 与 最新的比较并覆盖
                        if (maxColumnWidth == null || columnWidth > maxColumnWidth) {
                            //将新的信息置入缓存
                            maxColumnWidthMap.put(cell.getColumnIndex(), columnWidth);
                            //应用单元格宽度
                            Sheet sheet = writeSheetHolder.getSheet();
                            // POI column widths are in 1/256 of a character. A header "Name" gives
                            // 4 + 2 = 6, which becomes 1536; the cap of 60 becomes 15360.
                            sheet.setColumnWidth(cell.getColumnIndex(), columnWidth * 256);
                        }
                    }
                }
            }

            /**
             * 计算长度
             */
            private Integer dataLength(List<WriteCellData<?>> cellDataList, Cell cell, Boolean isHead) {
                //调节系数，如果需要适应中文就调大,相反减小
                int fitLength = 2;
                // Lengths are byte counts in the platform default charset, so under UTF-8 a CJK
                // character counts as 3 and gets a wider column than a Latin letter. fitLength
                // adds 2 to every measured length.
                if (isHead) {
                    //如果是标题，直接返回系数+标题名称的长度
                    return cell.getStringCellValue().getBytes().length + fitLength;
                }
                //获取第一个单元格中的值，再来比对长度
                CellData<?> cellData = cellDataList.get(0);
                // Only the first cell data entry is measured; a null type returns -1, which the
                // caller skips.
                CellDataTypeEnum type = cellData.getType();
                if (type == null) {
                    return -1;
                }
                switch (type) {
                    case STRING: {
                        //有换行时直接取第一行
                        int index = cellData.getStringValue().indexOf("\n");
                        // Text with line breaks is measured by its first line only: "ab\ncdef"
                        // gives 2 + 2 = 4.
                        if (index != -1) {
                            //如果有换行，则只取第一行文字的长度
                            return cellData.getStringValue().substring(0, index).getBytes().length + fitLength;
                        } else {
                            return cellData.getStringValue().getBytes().length + fitLength;
                        }
                    }
                    case BOOLEAN: {
                        return cellData.getBooleanValue().toString().getBytes().length + fitLength;
                    }
                    case NUMBER: {
                        return cellData.getNumberValue().toString().getBytes().length + fitLength;
                    }
                    default:
                        // Dates, empty cells and all other types return -1 and leave the width
                        // unchanged.
                        return -1;
                }
            }
        };
    }


    //行写处理器
    private RowWriteHandler getRowWriteHandler(Map<String, List<Map<String, Object>>> datasMap, Map<String, Map<String, String>> commentMaps) {
        // A null comment map is treated as empty, so the handler adds nothing.
        if (commentMaps == null) {
            commentMaps = new HashMap<>();
        }
        Map<String, Map<String, String>> finalCommentMaps = commentMaps;
        return new RowWriteHandler() {
            @Override
            public void afterRowDispose(RowWriteHandlerContext context) {
                // Only the header row is handled; data rows pass through untouched.
                if (BooleanUtils.isTrue(context.getHead())) {
                    Sheet sheet = context.getWriteSheetHolder().getSheet();
                    String sheetName = sheet.getSheetName();
                    if (finalCommentMaps.containsKey(sheetName)) {
                        // A column's position is the header's index among the sheet's first-row
                        // keys, the same order used to build the head. Sheets with no rows are
                        // never written, so get(0) runs only for sheets that have data.
                        List<String> heads = new ArrayList<>(datasMap.get(sheetName).get(0).keySet());
                        Map<String, String> commentMap = finalCommentMaps.get(sheetName);
                        for (Map.Entry<String, String> commentEntry : commentMap.entrySet()) {
                            String head = commentEntry.getKey();
                            String commentStr = commentEntry.getValue();
                            int index = heads.indexOf(head);
                            // Comment keys that match no header are ignored.
                            if (index > -1) {
                                Drawing<?> drawingPatriarch = sheet.createDrawingPatriarch();
                                // The anchor starts at the header cell itself, at column index and
                                // row 0, and the comment is then attached to that cell of row 0.
                                Comment comment = drawingPatriarch.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, index, 0, 0, 0));
                                comment.setString(new XSSFRichTextString(commentStr));
                                sheet.getRow(0).getCell(index).setCellComment(comment);
                            }
                        }
                    }
                }
            }
        };
    }

    //sheet写处理器
    private SheetWriteHandler getSheetWriteHandler(Map<String, List<Map<String, Object>>> datasMap, Map<String, Map<String, List<Object>>> validationMaps) {
        // A null validation map means no validations are added.
        if (validationMaps == null) {
            validationMaps = new HashMap<>();
        }
        Map<String, Map<String, List<Object>>> finalValidationMaps = validationMaps;
        return new SheetWriteHandler() {
            @Override
            public void afterSheetCreate(SheetWriteHandlerContext context) {
                Sheet sheet = context.getWriteSheetHolder().getSheet();
                String sheetName = sheet.getSheetName();
                // Runs once when each sheet is created, before any of its rows are written.
                DataValidationHelper helper = context.getWriteSheetHolder().getSheet().getDataValidationHelper();
                if (finalValidationMaps.containsKey(sheetName)) {
                    List<String> heads = new ArrayList<>(datasMap.get(sheetName).get(0).keySet());
                    Map<String, List<Object>> validationMap = finalValidationMaps.get(sheetName);
                    for (Map.Entry<String, List<Object>> validationEntry : validationMap.entrySet()) {
                        String head = validationEntry.getKey();
                        List<Object> columnValidations = validationEntry.getValue();
                        int index = heads.indexOf(head);
                        if (index > -1) {
                            // Element 0 is the validation type as an Integer, and the remaining
                            // elements depend on it. Types 1, 2 and 6 expect [type, operator,
                            // formula1, formula2, error message]. Type 3 expects [3, a List or
                            // String array of allowed values].
                            int validationType = (int) columnValidations.get(0);
                            //对该列第 1 - 100000 行的单元格设置校验
                            CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(1, 100000, index, index);
                            DataValidationConstraint constraint = null;
                            DataValidation dataValidation = null;
                            Integer operatorType = null;
                            String formula1 = null;
                            String formula2 = null;
                            String error = null;
                            switch (validationType) {
                                case 1:
                                    //验证数字范围
                                    operatorType = (Integer) columnValidations.get(1);
                                    // Objects.toString turns a null bound into the text "null".
                                    formula1 = Objects.toString(columnValidations.get(2));
                                    formula2 = Objects.toString(columnValidations.get(3));
                                    error = (String) columnValidations.get(4);
                                    // operatorType is a POI DataValidationConstraint.OperatorType
                                    // constant. For example, BETWEEN uses both formulas, while
                                    // GREATER_THAN uses only formula1.
                                    constraint = helper.createIntegerConstraint(operatorType, formula1, formula2);
                                    dataValidation = helper.createValidation(constraint, cellRangeAddressList);
                                    dataValidation.setShowErrorBox(true);
                                    dataValidation.setShowPromptBox(true);
                                    // The STOP style rejects any entry outside the rule and shows
                                    // the supplied error message.
                                    dataValidation.setErrorStyle(DataValidation.ErrorStyle.STOP);
                                    dataValidation.createErrorBox("数据范围输入错误", error);
                                    context.getWriteSheetHolder().getSheet().addValidationData(dataValidation);
                                    break;
                                case 2:
                                    //验证小数范围
                                    operatorType = (Integer) columnValidations.get(1);
                                    formula1 = Objects.toString(columnValidations.get(2));
                                    formula2 = Objects.toString(columnValidations.get(3));
                                    error = (String) columnValidations.get(4);
                                    constraint = helper.createDecimalConstraint(operatorType, formula1, formula2);
                                    dataValidation = helper.createValidation(constraint, cellRangeAddressList);
                                    dataValidation.setShowErrorBox(true);
                                    dataValidation.setShowPromptBox(true);
                                    dataValidation.setErrorStyle(DataValidation.ErrorStyle.STOP);
                                    dataValidation.createErrorBox("数据范围输入错误", error);
                                    context.getWriteSheetHolder().getSheet().addValidationData(dataValidation);
                                    break;
                                case 3:
                                    //设置下拉列表的值
                                    String[] strings;
                                    // List elements are converted to strings, with null becoming
                                    // an empty entry. Any other holder type throws an
                                    // AppException, which exportWithStyle's catch logs, and the
                                    // export ends.
                                    if (columnValidations.get(1) instanceof List) {
                                        List<?> innerList = (List) columnValidations.get(1);
                                        strings = innerList.stream()
                                                .map(obj -> obj == null ? "" : obj.toString())
                                                .toArray(String[]::new);
                                    } else if (columnValidations.get(1) instanceof String[]) {
                                        strings = (String[]) columnValidations.get(1);
                                    } else {
                                        throw new AppException("validationType is not support,当前类型："+columnValidations.get(1).getClass().getName());
                                    }
                                    // No error box or error style is set for lists here, so the
                                    // spreadsheet application's defaults apply.
                                    constraint = helper.createExplicitListConstraint(strings);
                                    dataValidation = helper.createValidation(constraint, cellRangeAddressList);
                                    //设置数据有效性加载在哪个单元格上。将上面的单元格范围传过来。
                                    context.getWriteSheetHolder().getSheet().addValidationData(dataValidation);
                                    break;
                                case 6:
                                    //设置字符串长度
                                    operatorType = (Integer) columnValidations.get(1);
                                    formula1 = Objects.toString(columnValidations.get(2));
                                    formula2 = Objects.toString(columnValidations.get(3));
                                    error = (String) columnValidations.get(4);
                                    constraint = helper.createTextLengthConstraint(operatorType, formula1, formula2);
                                    // Text-length rules bound the number of characters entered in
                                    // the cell, compared using the given operator and formulas.
                                    DataValidation dataValidation2 = helper.createValidation(constraint, cellRangeAddressList);
                                    dataValidation2.setShowErrorBox(true);
                                    dataValidation2.setShowPromptBox(true);
                                    dataValidation2.setErrorStyle(DataValidation.ErrorStyle.STOP);
                                    dataValidation2.createErrorBox("字符串长度输入错误", error);
                                    context.getWriteSheetHolder().getSheet().addValidationData(dataValidation2);
                                    break;
                                default:
                                    // Any other type, such as 4 or 5, throws and ends the export,
                                    // and exportWithStyle logs the failure.
                                    throw new AppException("验证类型%s未实现", validationType);
                            }
                        }
                    }
                }
            }
        };
    }

}
