/*
 * Shell form for the cost-profit analysis board. openBy opens it in a new main tab and passes the
 * source form id, source primary key and use org as custom params. afterCreateNewData then embeds
 * the two report boards, each into the tab page whose key equals its form id. The use org goes to
 * both boards, but the source params go only to the board matching the source form.
 */
package kd.fi.pa.cost;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;

/**
 * @Description 成本利润分析看板
 * 
 */
public class CvprofitBoardPlugin extends AbstractFormPlugin {

    /**
     * Tab control whose pages host the embedded report boards.
     */
    protected static final String TAB_AP = "tabap";
    
    private static final String FORMID = "pa_cvprofitboard";
    
    
    public static void openBy(AbstractFormPlugin plugin, String useorg, String formid, Object pkValue) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(FORMID);
        fsp.setCustomParam("sourceformid", formid);
        fsp.setCustomParam("sourcepkValue", pkValue);
        fsp.setCustomParam("useorg", useorg);
        plugin.getView().showForm(fsp);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Tab tab = this.getControl(TAB_AP);
        // These form ids also serve as the target container keys of the tab pages.
        List<String> list = Arrays.asList("pa_cvprofitschemaboard","pa_cvprofitsnapshootboard");
        Object sourceformid = this.getView().getFormShowParameter().getCustomParam("sourceformid");
        Object sourcepkValue = this.getView().getFormShowParameter().getCustomParam("sourcepkValue");
        // The schema board is active by default; selectTab below can move the selection to the
        // board that matches the source.
        tab.activeTab("pa_cvprofitschemaboard");
        for (String item : list) {
            ReportShowParameter fsp = new ReportShowParameter();
            fsp.setFormId(item);
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(item);
            // Matching is by substring: "pa_cvprofitsnapshoot" is contained in
            // "pa_cvprofitsnapshootboard" but not in "pa_cvprofitschemaboard". A null source
            // becomes "null", which matches neither board, so no board gets source params.
            if (item.contains(String.valueOf(sourceformid))) {
                fsp.setCustomParam("sourceformid", sourceformid);
                fsp.setCustomParam("sourcepkValue", sourcepkValue);
                tab.selectTab(item);
            }
            Object useorg = this.getView().getFormShowParameter().getCustomParam("useorg");
            fsp.setCustomParam("useorg", useorg);
            this.getView().showForm(fsp);
        }
    }
}
