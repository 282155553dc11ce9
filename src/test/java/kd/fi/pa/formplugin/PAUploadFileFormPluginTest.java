/*
 * Plays the factor-import and factor-roundtrip scripts against the factor upload dialog. Confirm
 * needs exactly one uploaded file, and the template download is named after the model. The result
 * form reports total, imported and failed rows and lists each error by sheet row. Only error-free
 * rows are written into the factor's entries, and closing the result also closes the upload.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAUploadFileFormPluginTest {

    @Test
    void importChecksTheFileAndLeavesOutRowsWithErrors() throws IOException {
        String out = Scripts.play("factor-import.txt");

        // Confirming with no file uploaded is refused.
        assertTrue(out.contains("> click btnok\ntip: 请先上传文件。\n"), out);
        // The template file name carries the model number M1.
        assertTrue(out.contains("> click downtemplate\ndownload: tempfile/download.do?id=2&name=分摊因子导入模板_M1.xlsx\n"), out);
        assertTrue(out.contains("> click btnok\ntip: 一次只允许上传一个文件。\n"), out);
        // An empty file reports failure with its errors as a JSON list and hasMore=true, and
        // closing the result closes pa_uploadfile too.
        assertTrue(out.contains("opened: pa_uploadresshow message=导入失败。 errorMsg=[\"文件中没有数据。\"] hasMore=true\n"
                + "> show\nform: pa_uploadresshow\nlabel fsubtitle = 导入失败。\n> close\nclosed: pa_uploadresshow\nclosed: pa_uploadfile\n"), out);
        // Of 4 data rows, 1 is imported and 3 fail.
        assertTrue(out.contains("factortype = 1, unitfield = , describe = \nopened: pa_uploadresshow message=共4行，成功导入1行，失败3行。"), out);
        // Errors name sheet rows: rows 5 and 6 lack a customer, and row 8 repeats row 7's
        // period-plus-dimension pair.
        assertTrue(out.contains("form: pa_uploaddetailshow\nlistresults: 3 rows\n  [0] message = 第5行，维度[客户名称]不能为空。\n"
                + "  [1] message = 第6行，维度[客户名称]不能为空。\n  [2] message = 第8行，期间+维度组合与第7行重复。\n"
                + "> close\nclosed: pa_uploaddetailshow\nclosed: pa_uploadresshow\nclosed: pa_uploadfile\n"), out);
        // F1 is saved with an empty entry list because all its rows failed.
        assertTrue(out.contains("\"number\":\"F1\",\"name\":\"客户因子\",\"enable\":\"1\",\"analysis_system\":1,\"analysis_model\":11,"
                + "\"factortype\":\"0\",\"dimension\":[23,25],\"unitfield\":\"\",\"describe\":\"\",\"share_factor_entry\":[]}"), out);
        // The one good row, of org 31, is saved under id 100020 with an org dimension of type
        // DATABASE.
        assertTrue(out.contains("\"dimension\":[21],\"unitfield\":\"\",\"describe\":\"\",\"share_factor_entry\":[{\"id\":100020,\"value\":1.5,"
                + "\"dimensionjson_tag\":\"[{\\\"number\\\":\\\"org\\\",\\\"type\\\":\\\"DATABASE\\\",\\\"value\\\":31}]\",\"value_pks_tag\":\"31\"}]}"), out);
        // A file made from another model's template is refused, and the message names model M2.
        assertTrue(out.endsWith("opened: pa_uploadresshow message=导入失败。 errorMsg=[\"文件不是分析模型[M2]的导入模板。\"] hasMore=true\n"), out);
    }

    @Test
    void exportedValuesImportBackAndTheResultClosesTheUpload() throws IOException {
        String out = Scripts.play("factor-roundtrip.txt");

        // Before import, F2 has no entries.
        assertTrue(out.contains("\"number\":\"F2\",\"name\":\"组织因子\",\"enable\":\"0\",\"analysis_system\":1,\"analysis_model\":11,"
                + "\"factortype\":\"1\",\"dimension\":[21,25],\"unitfield\":\"\",\"describe\":\"\",\"share_factor_entry\":[]}"), out);
        // With no failures hasMore is false, so viewdetail is hidden, and buttonap closes both
        // forms.
        assertTrue(out.contains("opened: pa_uploadresshow message=共2行，成功导入2行，失败0行。 errorMsg=[] hasMore=false\n"
                + "> show\nform: pa_uploadresshow\nlabel fsubtitle = 共2行，成功导入2行，失败0行。\nhidden: viewdetail\n"
                + "> click buttonap\nclosed: pa_uploadresshow\nclosed: pa_uploadfile\n"), out);
        // A text customer is stored with type OTHER and its text as the value, so the key is the
        // org id joined with that text.
        assertTrue(out.contains("\"value\":1.5,\"dimensionjson_tag\":\"[{\\\"number\\\":\\\"org\\\",\\\"type\\\":\\\"DATABASE\\\",\\\"value\\\":31},"
                + "{\\\"number\\\":\\\"customer\\\",\\\"type\\\":\\\"OTHER\\\",\\\"value\\\":\\\"张三\\\"}]\",\"value_pks_tag\":\"31,张三\"}"), out);
        assertTrue(out.contains("\"value\":2.5,"), out);
    }
}
