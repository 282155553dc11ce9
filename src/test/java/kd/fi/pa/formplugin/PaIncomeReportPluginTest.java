/*
 * Plays the income-report script and checks the report's filter. System, model and report
 * definition are kept consistent, and a report definition from another system brings its own
 * system and model. Changing the system or period type clears what depends on it. Query lists the
 * missing fields and needs a model with a data table.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PaIncomeReportPluginTest {

    @Test
    void filterKeepsSystemModelAndReportDefinitionTogetherAndQueryNeedsItsFields() throws IOException {
        String out = Scripts.play("income-report.txt");

        // Query names all missing required fields in one tip.
        assertTrue(out.contains("> query\ntip: 请选择过滤条件:报表定义,组织,期间。\n"), out);
        // With only system 1 set, the model picker offers two models and the report picker offers
        // definitions from both.
        assertTrue(out.contains("> set analysis_system 1\n> f7 analysismodel\nf7: analysismodel 2 rows\n  收入模型 (11)\n  未建表模型 (12)\n"
                + "> f7 income\nf7: income 2 rows\n  收入利润表 (71)\n  未建表利润表 (72)\n"), out);
        // Setting model 11 narrows the report picker to its one definition.
        assertTrue(out.contains("> set analysismodel 11\n> f7 income\nf7: income 1 rows\n  收入利润表 (71)\n"), out);
        // a report definition of another system brings its system and model
        assertTrue(out.contains("analysis_system = 成本分析体系 (2)\nanalysismodel = 成本模型 (21)\nincome = 成本利润表 (73)\n"), out);
        // Returning to system 1 clears both model and report definition.
        assertTrue(out.contains("analysis_system = 利润分析体系 (1)\nanalysismodel = \nincome = \n"), out);
        assertTrue(out.contains("f7: period 2 rows\n  2026年1期 (201)\n  2026年2期 (202)\n"), out);
        // Changing the period type to 2 clears the chosen period.
        assertTrue(out.contains("periodtype = 季度 (2)\nperiod = \n"), out);
        // A model without a data table stops the query.
        assertTrue(out.contains("> query\ntip: 该模型还没有数据表，请先建表。\n"), out);
        // endsWith makes this the final output: the query passes its checks and reaches
        // pa_incomereport.
        assertTrue(out.endsWith("> query\nreport: pa_incomereport has no list data plug-in here\n"), out);
    }
}
