/*
 * Plays five scripts against the share rule form and checks the transcript. They cover how it
 * opens, the order its pickers need, what a model change clears, and how fixed ratios and limit
 * rows are saved. They also cover how the account filter is stored and which save checks run.
 * Validation failures appear as a value under the cache key shareRuleErrorKey, which is empty
 * after a successful save.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAShareRuleFormPluginTest {

    @Test
    void opensWithDefaultsEmbeddedParamsOrItsStoredFilter() throws IOException {
        String out = Scripts.play("share-open.txt");

        // A new rule defaults to system 1 and model 11.
        assertTrue(out.contains("analysissystem = 利润分析体系 (1)\nanalysismodel = 收入模型 (11)\n"), out);
        // The hidden controls differ between the openings checked here: tabflag in one, toolbarap
        // in another, and fs_baseinfo and titleapanel as well in the third.
        assertTrue(out.contains("hidden: f_sourcedim, limitsubflex, receivesubflex, tabflag\n"), out);
        // Setting receiverule to 1 closes the limit combination form and limits comboreceive to A,
        // B and D.
        assertTrue(out.contains("> set receiverule 1\nclosed: pa_sharerulelimitcomb\nclient: comboreceive setComboItems A=在…中, B=不在…中, D=为空\n"), out);
        assertTrue(out.contains("hidden: f_sourcedim, limitsubflex, receivesubflex, toolbarap\n"), out);
        assertTrue(out.contains("name = 分摊到客户\n"), out);
        assertTrue(out.contains("hidden: f_sourcedim, fs_baseinfo, limitsubflex, receivesubflex, tabflag, titleapanel\n"), out);
        // A stored account filter is shown as its text in accfilterclick.
        assertTrue(out.contains("accfilterclick = acct.number = '6001'\n"), out);
    }

    @Test
    void pickersNeedTheModelAndAModelChangeClearsWhatDependsOnIt() throws IOException {
        String out = Scripts.play("share-pickers.txt");

        // The model picker needs a system first, and the lookup is cancelled after the tip.
        assertTrue(out.contains("> f7 analysismodel\ntip: 请先选择分析体系。\nf7: analysismodel cancelled\n"), out);
        // The send-dimension picker needs a model, and this is raised as an error rather than a
        // tip.
        assertTrue(out.contains("> f7 senddimension\nerror: 请选择分析模型。\nf7: senddimension cancelled\n"), out);
        assertTrue(out.contains("f7: mulbasedatafield 1 rows\n  金额 (81)\n"), out);
        // The related-group picker offers all six dimensions, period included.
        assertTrue(out.contains("f7: relatedgroupdim 6 rows\n  组织 (21)\n  科目 (22)\n  客户等级 (23)\n  渠道 (24)\n  客户名称 (25)\n  期间 (26)\n"), out);
        // A channel receiver row gets receivedimtype 3 with all its value fields blank.
        assertTrue(out.contains("  [1] receivedimension = 渠道 (24), comboreceive = , receivedimvalue = , receivedimid = , receivedimensiontext = , "
                + "receivedimensiontext_tag = , receivedimtype = 3, receivematename = \n"), out);
        // Switching to model 12 clears factor, measure and group dimensions and resets the three
        // checkboxes to false, while receiverule stays 2.
        assertTrue(out.contains("analysismodel = 未建表模型 (12)\nreceiverule = 2\nsharefactor = \nmulbasedatafield = \nmeasure = \nrelatedgroupdim = \n"
                + "inputratiobox = false\nlimitbox = false\nlimittype = \naddshareflag = false\n"), out);
        // The model change also empties all five entries and leaves number as a required field.
        assertTrue(out.endsWith("sendentryentity: 0 rows\nreceiveentryentity: 0 rows\nflagentryentity: 0 rows\nsavesublimit: 0 rows\nsavesubflexdata: 0 rows\n"
                + "hidden: f_sourcedim, limitsubflex, receivesubflex, tabflag, toolbarap\nmust input: number\n"), out);
    }

    @Test
    void fixedRatiosMustTotalAHundredAndTheGridsAreKeptOnce() throws IOException {
        String out = Scripts.play("share-ratio.txt");

        // The receive button opens pa_sharerulereceiveshow with its rows passed as a JSON params
        // list.
        assertTrue(out.contains("> click receivebutton\nopened: pa_sharerulereceiveshow params=[{"), out);
        // Ratios not summing to 100 put this message in the cache under shareRuleErrorKey.
        assertTrue(out.contains("cache: shareRuleErrorKey = 分摊比例总和只能为100%。\n"), out);
        // 30 plus 70 gives 100 and is kept. Each grid row becomes a subvalue_tag JSON keyed by
        // column name with its position suffix, such as grade_0 and sharerate_1, with subdataid
        // counting from 0.
        assertTrue(out.contains("savesubflexdata: 2 rows\n  [0] subdataid = 0, subvalue_tag = {\"grade_0\":71,\"sharerate_1\":\"30\"}"), out);
        assertTrue(out.contains("  [1] subdataid = 1, subvalue_tag = {\"grade_0\":72,\"sharerate_1\":\"70\"}"), out);
        // A limit row uses its values joined by comma, 71,on, as its subdataidlimit.
        assertTrue(out.contains("savesublimit: 1 rows\n  [0] subdataidlimit = 71,on, subvaluelimit_tag = {\"grade_0\":71,\"channel_1\":\"on\"}"), out);
        // The grid rebuilt from the saved rows shows both grades with their ratios.
        assertTrue(out.contains("entryentity: 2 rows\n  [0] grade_0 = 一级客户 (71), sharerate_1 = 30\n  [1] grade_0 = 二级客户 (72), sharerate_1 = 70\n"), out);
        assertTrue(out.endsWith("> op save\nsuccess: 保存成功\n"), out);
    }

    @Test
    void accountFilterFillsTheTextAndTagOrNeedsADataTable() throws IOException {
        String out = Scripts.play("share-filter.txt");

        // The account filter tag keeps both the filter text and its filterRow conditions.
        assertTrue(out.contains("accountfilter_tag = {\"filter\":\"acct.number = '6001'\",\"filterRow\":[{\"compareType\":\"10\""), out);
        assertTrue(out.contains("accfilterclick = acct.number = '6001'\n"), out);
        // Opening the account filter on a model without a data table is an error.
        assertTrue(out.endsWith("> click accfilterclick\nerror: 当前模型未创建数据表，请先创建数据表。\n"), out);
    }

    /**
     * Save checks the sender dimension, its values, at most five group dimensions, the share
     * factor, at least one flag row, and a flag dimension not repeated among the receiver
     * dimensions. Each failure is cached in turn.
     */
    @Test
    void saveChecksEachPartInTurn() throws IOException {
        String out = Scripts.play("share-save.txt");

        assertTrue(out.contains("cache: shareRuleErrorKey = 请先输入发送方维度。\n"), out);
        assertTrue(out.contains("cache: shareRuleErrorKey = 请先输入发送方维度值。\n"), out);
        assertTrue(out.contains("cache: shareRuleErrorKey = 关联分组维度数量不能超过5个。\n"), out);
        assertTrue(out.contains("cache: shareRuleErrorKey = 请先选择分摊因子。\n"), out);
        assertTrue(out.contains("cache: shareRuleErrorKey = 请至少输入一行“分摊标识设置”分录。\n"), out);
        assertTrue(out.contains("cache: shareRuleErrorKey = “记录分摊标识的维度”所选的维度与接收方条件中的维度重复，请重新选择。\n"), out);
        // A successful save leaves shareRuleErrorKey empty in the cache.
        assertTrue(out.endsWith("> op save\nsuccess: 保存成功\n> cache shareRuleErrorKey\ncache: shareRuleErrorKey = \n"), out);
    }
}
