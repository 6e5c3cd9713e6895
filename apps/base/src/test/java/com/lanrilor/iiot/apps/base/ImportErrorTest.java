package com.lanrilor.iiot.apps.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanrilor.snest.engine.data.RecordSet;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * iiot_import_error: the rows an import refused, given back as a workbook in the HTTP answer.
 * download itself also asks the source model (thing, alarm, edgeproject apps) for its head
 * comments and checks; downloadNonCommentAndValidate does without them.
 */
class ImportErrorTest {

    @Test
    void importErrorDownload() throws Exception {
        RecordSet errors = TestEngine.meta().get("iiot_import_error");
        Map<String, Object> values = new HashMap<>();
        values.put("source", "iiot_importexportexcel");
        values.put("import_file_name", "devices.xlsx");
        // Each key of error_data is a sheet and each array element a row; row 0 holds the field
        // names, so "error" lands in column 1.
        values.put("error_data", "{\"devices\":[{\"name\":\"pump-9\",\"error\":\"duplicate name\"}]}");
        RecordSet error = errors.create(values);
        try {
            // rpcRaw is needed because the answer body is a workbook, not a JSON-RPC result.
            HttpResponse<byte[]> answer = TestEngine.rpcRaw("iiot_import_error", "downloadNonCommentAndValidate",
                    Map.of("ids", Collections.singletonList(error.getId())));
            try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(answer.body()))) {
                Sheet sheet = book.getSheet("devices");
                assertEquals("error", sheet.getRow(0).getCell(1).getStringCellValue());
                assertEquals("duplicate name", sheet.getRow(1).getCell(1).getStringCellValue());
            }
        } finally {
            // Deleted in finally so a failed assertion does not leave the error record behind.
            error.delete();
        }
    }

}
