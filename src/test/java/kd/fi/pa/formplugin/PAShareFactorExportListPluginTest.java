/*
 * Checks the factor list's export item and the workbook it writes. Without a chosen model the item
 * only tips. With a model filtered, it answers with a download link whose file name carries the
 * model number. The file at target/downloads is then read back with Apache POI. Each row of the
 * first sheet is flattened to '|'-joined cells and compared against a four-row header block
 * followed by one row per factor value.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAShareFactorExportListPluginTest {

    @Test
    void exportNeedsAModelAndDownloadsItsFactorsValues() throws IOException {
        String out = Scripts.play("factor-export.txt");

        assertTrue(out.contains("> item toolbarap exportdatas\ntip: 请先选择分析模型。\n"), out);
        // A filter on the model's name alone, returning 0 rows, still draws the same tip on
        // export.
        assertTrue(out.contains("filters: analysis_system.id=3 analysis_model.name=收入模型\nrows: 0\n> item toolbarap exportdatas\ntip: 请先选择分析模型。\n"), out);
        assertTrue(out.endsWith("> item toolbarap exportdatas\ndownload: tempfile/download.do?id=1&name=分摊因子_M1.xlsx\n"), out);
        List<String> rows = new ArrayList<>();
        // The file name matches the name in the download link checked above.
        try (Workbook workbook = WorkbookFactory.create(new File("target/downloads/分摊因子_M1.xlsx"))) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell index, so every cell up to the last
                // filled one is read. DataFormatter turns a missing cell into "", which gives the
                // empty fields between pipes such as "F1|202601||A".
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    cells.add(new DataFormatter().formatCellValue(row.getCell(i)));
                }
                rows.add(String.join("|", cells));
            }
        }
        // The header rows are the model (M1), the field keys, their captions and the fill hints.
        // F1 rows fill only period, grade and channel, while F2 rows fill only org and customer.
        // Each factor thus leaves the dimensions it does not use blank.
        assertEquals(List.of("分析模型|M1|收入模型", "factor|period|org|grade|channel|customer|value",
                "分摊因子编码|期间|组织|客户等级|渠道|客户名称|因子值",
                "必填|期间因子必填，期间编码|因子所选维度必填，编码|因子所选维度必填，编码|因子所选维度必填，枚举值|因子所选维度必填，文本|必填，数值",
                "F1|202601||A|on||10", "F1|202602||B|off||20", "F2||HQ|||张三|1.5", "F2||HQ|||李四|2.5"), rows);
    }
}
