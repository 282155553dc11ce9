/*
 * Drives a dialog that shows analysis-model source data or adjusts result rows, with the layout
 * and checks chosen by the customAdjustDataOperateType parameter: "1" and "4" show a paged,
 * filterable grid of summed model rows, "2" starts a new result row with defaults from the parent
 * form, "3" edits an existing row against its original, and "3_2" hides the source area. Entry
 * columns and rows come from getEntryColumnAndData and live in the page cache under
 * pageCacheDynamicEntryDTOMap as JSON, a map from entry key to PADynamicEntryDTO that
 * afterCreateNewData writes first and the other handlers parse, change and write back. Edits,
 * copies and deletes keep the cached rows and a "field,row" colour map in step with the grid. On
 * OK the cached map and the type go back to the parent view and the dialog closes.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.cost.CvprofitBusinessHelper;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.formplugin.control.AdjustSourceEntryGrid;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.utils.AnalysisModelUtil;

/**
 * @Description 选择源数据
 **/
public class PASelectSourceDataFormPlugin extends PADynamicEntryFormPlugin{

    @Override
    public void initialize() {
        super.initialize();
        String opeType = getView().getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        if("1".equals(opeType) || "4".equals(opeType)){
            List<PADynamicEntryDTO> entryColumnAndData = getEntryColumnAndData(this.getView());
            for(PADynamicEntryDTO entryDTO:entryColumnAndData){
                String entryKey = entryDTO.getEntryKey();
                getView().addCustomControls(new String[]{entryKey});
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The filter grid's F7 lookups are narrowed by dimension.
        this.addClickListeners("btnok","search","reset");
        FilterGrid grid = this.getControl("filtergridap");
        // The dimension map is loaded once here and captured by the listener, so every lookup uses
        // the dimensions of the model passed in the analysismodel parameter.
        Map<String, DynamicObject> dimensionMap = this.getDimensionsFromModelMap();
        grid.addBeforeF7SelectListener(evt -> {
            // A null filter leaves the lookup unrestricted.
            QFilter qFilter = this.getDimensionTypeQFilter(evt.getFieldName(), dimensionMap);
            if (qFilter != null) {
                evt.addCustomQFilter(qFilter);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String opeType = view.getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        // Hides the second source grid and the filter area by default; type "3" shows the grid
        // again and initFilter shows the filter area for "1" and "4".
        view.setVisible(Boolean.FALSE, new String[]{"sourcedataentry1","filterflex","filterbtn"});
        // The type must not be null here, as switching on a null String throws a
        // NullPointerException; values other than the five cases leave the layout unchanged.
        switch (opeType) {
            //查看源数据/新增调整数据
            case "1":
            case "4":
                view.setVisible(Boolean.FALSE, new String[]{"adjustresultflex"});
                Container sourceDataFlex = view.getControl("sourcedataflex");
                sourceDataFlex.setCollapseable(false);
                // Type "4" turns off multi-select, so only one source row can be chosen before OK.
                if("4".equals(opeType)){
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("ismul",false);//不支持多选
                    view.updateControlMetadata("sourcedataentry",params);
                }
                initFilter();
                break;
            case "3_2":
                //调整整理数据
                view.setVisible(Boolean.FALSE, new String[]{"sourcedataflex", "advcontoolbarap"});
                Container resultFlex = view.getControl("adjustresultflex");
                resultFlex.setCollapseable(false);
                break;
            case "2":
                //新增调整数据
                view.setVisible(Boolean.FALSE, new String[]{"sourcedataflex", "advcopy"});
                //自动新增一行数据
                final int idx = model.createNewEntryRow("adjustresultentry");
                // The defaults are written in init mode (beginInit/endInit) so they are loaded as
                // initial values; propertyChanged parses the page cache, which this method writes
                // only at its end.
                model.beginInit();
                this.processDefaultData(model, view, idx);
                model.endInit();
                Container addResultFlex = view.getControl("adjustresultflex");
                addResultFlex.setCollapseable(false);

                break;
            case "3":
                //  调整修改现有数据
                view.setVisible(Boolean.FALSE, new String[]{"advadd", "sourcedataentry"});
                // Type "3" shows the unpaged sourcedataentry1 grid holding the original row;
                // propertyChanged compares result edits against row 0 of the model.
                view.setVisible(Boolean.TRUE, new String[]{"sourcedataentry1"});
                EntryGrid sourceGrid = view.getControl("sourcedataentry1");
                sourceGrid.setSplitPage(false);
                Container addDataFlex = view.getControl("adddataflex");
                addDataFlex.setCollapseable(false);
                break;
        }
        // Column definitions are built again here for caching; the data of both source entries is
        // nulled, so the cache starts with rows only for the other entries, and for types "1" and
        // "4" the chosen source rows are read back from the model on OK.
        List<PADynamicEntryDTO> dynamicEntryDTOList = getEntryColumnAndData(view);
        Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = new HashMap<>(2);
        for(PADynamicEntryDTO dto:dynamicEntryDTOList){
            if("sourcedataentry".equalsIgnoreCase(dto.getEntryKey())
                    || "sourcedataentry1".equalsIgnoreCase(dto.getEntryKey())){//旧数据
                dto.setData(null);
            }
            dynamicEntryDTOMap.put(dto.getEntryKey(),dto);
        }
        // From here on the cached JSON is the shared copy of columns, rows and styles; each reader
        // must write its changes back or they are lost.
        view.getPageCache().put("pageCacheDynamicEntryDTOMap", JSON.toJSONString(dynamicEntryDTOMap));
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String opeType = this.getView().getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        if( "1".equals(opeType) || "4".equals(opeType)){
            List<PADynamicEntryDTO> entryColumnAndData = getEntryColumnAndData(view);
            //查看源数据，按照分析模型展示同名功能
            for(PADynamicEntryDTO entryDTO:entryColumnAndData){
                String entryKey = entryDTO.getEntryKey();
                EntryGrid entryGrid = view.getControl(entryKey);
                // Binding starts at page 0, row 0, with the grid's own page size; only that first
                // page is loaded here.
                int startPageIndex = 0;
                int startRowIndex = 0;
                int pageRow = entryGrid.getPageRow();
                String[][] columns = entryDTO.getColumns();
                String entityNumber = entryDTO.getEntityNumber();
                String fields = entryDTO.getFields();
                // The entry's filter is carried in the DTO as a serialized string and rebuilt
                // here.
                QFilter filter = QFilter.fromSerializedString(entryDTO.getqFilterStr());
                List<String> excludeFields = Arrays.asList("remark", "valid");
                // Columns whose field (index 1) is remark or valid are left out of the summed
                // query, and the same array maps each returned value back to its field by
                // position: columns [a, remark, b] give filterColumn [a, b], so a row {10, 20}
                // sets a=10 and b=20.
                String[][] filterColumn = Arrays.stream(columns).filter(columnArr-> !excludeFields.contains(columnArr[1])).collect(Collectors.toList()).toArray(new String[0][0]);
                Object[][]  dataArr = PAAnalysisModelHelper.queryModelSumPage(filterColumn, entityNumber, fields, new QFilter[]{filter}, startPageIndex, pageRow);
                DynamicObject dataEntity = model.getDataEntity(true);
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(entryKey);
                //更新之前数据全部清空，重新设置
                entryEntity.clear();
                for(Object[]  data :  dataArr){
                    DynamicObject entry = entryEntity.addNew();
                    for(int i = 0; i < data.length;i++){
                        entry.set(filterColumn[i][1], data[i]);
                    }
                }
                // The total from countModelSum, not the page length, becomes the entry row count;
                // with page size and start row it forms the paging state the grid shows.
                int count = PAAnalysisModelHelper.countModelSum(entityNumber, new QFilter[]{filter});
                dataEntity.getDataEntityState().setEntryRowCount(entryKey, count);
                dataEntity.getDataEntityState().setEntryPageSize(entryKey, pageRow);
                dataEntity.getDataEntityState().setEntryStartRowIndex(entryKey,startRowIndex);
                view.updateView(entryKey);
            }
        }else{
            //数据调整
            model.beginInit();
            buildDataToShowEntry(model, view);
            model.endInit();
        }
    }

    public void onGetControl(OnGetControlArgs e) {
        // For types "1" and "4", when sourcedataentry is requested, hands back an
        // AdjustSourceEntryGrid built from the dynamic entry DTO with paging on.
        IFormView view = this.getView();
        String key = e.getKey();
        String opeType = this.getView().getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        // For types "1" and "4" the source grid is replaced by the paged dynamic grid.
        if("sourcedataentry".equals(key) && ("1".equals(opeType) || "4".equals(opeType))){
            List<PADynamicEntryDTO> dynamicEntryDTOList = getEntryColumnAndData(view);
            for(PADynamicEntryDTO entryDTO:dynamicEntryDTOList){
                String entryKey = entryDTO.getEntryKey();
                AdjustSourceEntryGrid entryGridControl = new AdjustSourceEntryGrid(entryDTO);
                entryGridControl.setView(this.getView());
                entryGridControl.setKey(entryKey);
                entryGridControl.setEntryKey(entryKey);
                entryGridControl.setSplitPage(true);
                Control oldGrid = e.getControl();
                // When the event carries no control yet, the grid is looked up by key in the form
                // tree.
                if(oldGrid==null){
                    oldGrid = this.findControl(entryKey);
                }
                // Copying the old grid's child items keeps its column controls in the replacement.
                if (oldGrid instanceof EntryGrid) {
                    entryGridControl.getItems().addAll(((EntryGrid)oldGrid).getItems());
                }
                e.setControl(entryGridControl);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is used.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int rowIdx = changeData.getRowIndex();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int cnt = model.getEntryRowCount("adjustresultentry");
        // The current row count is passed, so setDynamicEntryDTOMap takes its all-rows branch;
        // with zero rows it would take the selected-rows branch with no indexes and cache an empty
        // array.
        setDynamicEntryDTOMap(model,view,"adjustresultentry",false,cnt);
        String opeType = view.getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        //调整修改现有数据
        if ("3".equals(opeType)) {
            Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get("pageCacheDynamicEntryDTOMap"),
                    new TypeReference<Map<String, PADynamicEntryDTO>>() {
                    });
            PADynamicEntryDTO resultDTO = dynamicEntryDTOMap.get("adjustresultentry");
            String[][] columns = resultDTO.getColumns();
            // A field not found among the result columns keeps type "3" and is compared as a plain
            // value.
            String columnType = "3";
            for (String[] column : columns) {
                if (propertyName.equals(column[1])) {
                    columnType = column[0];
                    break;
                }
            }
            Object sourceValue;
            Object resultValue;
            // Column types "1" and "2" hold reference objects, so ids are compared; the source id
            // comes from row 0 of the field named as the result field minus its last character
            // plus "_id" (field f1 reads f_id), and an empty or "0" id counts as no value.
            if ("1".equals(columnType) || "2".equals(columnType)) {
                sourceValue = model.getValue(propertyName.substring(0, propertyName.length() - 1) + "_id", 0);
                sourceValue = sourceValue == null || StringUtils.isEmpty(sourceValue.toString()) ||"0".equals(sourceValue.toString()) ? null : sourceValue;
                resultValue = newValue != null ? ((DynamicObject) newValue).get("id") : null;
            } else {
                // Other types compare the raw source value in row 0, field f1 reading f, with the
                // new value.
                sourceValue = model.getValue(propertyName.substring(0, propertyName.length() - 1), 0);
                resultValue = newValue;
            }
            Map<String, String> dataStyleMap = resultDTO.getDataStyle();
            String color;
            // The two-sided test treats null against non-null as a change and null against null as
            // no change.
            if ((sourceValue != null && !sourceValue.equals(resultValue)) || (resultValue != null && !resultValue.equals(sourceValue))) {
                color = "red";
                if (dataStyleMap == null) {
                    dataStyleMap = new HashMap<>(8);
                    resultDTO.setDataStyle(dataStyleMap);
                }
                // Style keys take the form "field,row", e.g. "f1,2" for field f1 in row 2;
                // afterDoOperation and setDynamicEntryDTOMap split and rebuild keys in this form.
                dataStyleMap.put(propertyName + ',' + rowIdx, color);
            } else {
                color = "black";
                if (dataStyleMap != null) {
                    dataStyleMap.remove(propertyName + ',' + rowIdx);
                }
            }
            //更新缓存中的cellstyle
            view.getPageCache().put("pageCacheDynamicEntryDTOMap", JSON.toJSONString(dynamicEntryDTOMap));
            //更新表格中的cellStyle
            List<CellStyle> styleList = new ArrayList<>(8);
            // Only the edited cell's style is sent to the grid.
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(rowIdx);
            cellStyle.setForeColor(color);
            cellStyle.setFieldKey(propertyName);
            styleList.add(cellStyle);
            EntryGrid resultGrid = getControl("adjustresultentry");
            resultGrid.setCellStyle(styleList);
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String opeType = view.getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        if("deleteentry".equalsIgnoreCase(operateKey) && !"1".equals(opeType)){
            // The index is stored before the delete so afterDoOperation can shift style keys from
            // the pre-delete positions.
            view.getPageCache().put("deleteRowIndex", String.valueOf(model.getEntryCurrentRowIndex("adjustresultentry")));
            int cnt = model.getEntryRowCount("adjustresultentry");
            if (cnt <= 1) {
                view.showTipNotification(ResManager.loadKDString("至少要一行数据。", "PASelectSourceDataFormPlugin_0", "fi-pa-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Read after the operation: for newentry it is the new row, and for copyentryrow the code
        // treats it as the copied row while the last row is taken as its copy.
        int curIdx = model.getEntryCurrentRowIndex("adjustresultentry");
        switch (operateKey) {
            case "newentry":
                // newentry fills the org and period defaults, then falls through like copyentryrow
                // to refresh the cached rows.
                this.processDefaultData(model, view, curIdx);
            case "copyentryrow":
                //重写更新dataStyleMap中的key的行号
            case "deleteentry":
                if("copyentryrow".equals(operateKey)){
                    Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get("pageCacheDynamicEntryDTOMap"),
                            new TypeReference<Map<String, PADynamicEntryDTO>>() {
                            });

                    PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOMap.get("adjustresultentry");
                    Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();
                    if (dataStyleMap != null) {
                        List<CellStyle> styleList = new ArrayList<>(8);
                        // E.g. with styles {"f1,1": red} and row 1 copied into a new row 3,
                        // "f1,3": red is added and that cell is painted red.
                        int copyIdx = model.getEntryRowCount("adjustresultentry") - 1;
                        Map<String,String > newDataStyleMap = new HashMap<>(dataStyleMap.size()+4);
                        for (Map.Entry<String, String> entry : dataStyleMap.entrySet()) {
                            String[] keyArr = entry.getKey().split(",");
                            String color = entry.getValue();
                            if (Integer.parseInt(keyArr[1]) == curIdx) {
                                newDataStyleMap.put(keyArr[0] + ',' + copyIdx, color);
                                CellStyle cellStyle = new CellStyle();
                                cellStyle.setRow(copyIdx);
                                cellStyle.setForeColor(color);
                                cellStyle.setFieldKey(keyArr[0]);
                                styleList.add(cellStyle);
                            }
                        }
                        //复制的行也是变更的行
                        newDataStyleMap.putAll(dataStyleMap);
                        dynamicEntryDTO.setDataStyle(newDataStyleMap);
                        view.getPageCache().put("pageCacheDynamicEntryDTOMap", JSON.toJSONString(dynamicEntryDTOMap));
                        EntryGrid resultGrid = getControl("adjustresultentry");
                        resultGrid.setCellStyle(styleList);
                    }
                }
                // The count is taken after the operation, so a delete already shows one row fewer.
                int cnt = model.getEntryRowCount("adjustresultentry");
                // A delete drops the deleted row's styles and moves the styles of the rows below it
                // up with their rows.
                setDynamicEntryDTOMap(model, view, "adjustresultentry", "deleteentry".equals(operateKey),cnt);
                break;
            default:
        }

    }
    //查看源数据，新增调整数据，3_2数据整理中，体现数据变化。回传调整行数据。

    @Override
    public void click(EventObject evt) {
        // On OK, checks the input for the type and returns {opeType, data} to the parent before
        // closing; reset clears the filter grid, and search sets the source grid's page size to
        // its current value.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Map<String,Object> resultMap = new HashMap<>(2);
        if ("btnok".equalsIgnoreCase(key)) {
            // Parsed up front for every type; types "1" and "4" parse it again after writing the
            // selected rows into the cache.
            Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get("pageCacheDynamicEntryDTOMap"),
                    new TypeReference<Map<String, PADynamicEntryDTO>>() {
                    });
            String opeType = view.getFormShowParameter().getCustomParam("customAdjustDataOperateType");
            //1查看源数据，2新增调整，3数据调整,3_2其后的调整可以增加行。
            resultMap.put("opeType", opeType);
            switch (opeType) {
                case "1":
                case "4":
                    EntryGrid grid = view.getControl("sourcedataentry");
                    int[] selectRows = grid.getSelectRows();
                    if (selectRows.length <= 0) {
                        view.showTipNotification(ResManager.loadKDString("请选择源数据。", "PASelectSourceDataFormPlugin_1", "fi-pa-formplugin"));
                        return;
                    }
                    // A row count of 0 selects the indexed branch, so only the selected rows are
                    // cached: selecting rows 0 and 4 caches two rows in positions 0 and 1.
                    setDynamicEntryDTOMap(model, view, "sourcedataentry", false, 0, selectRows);
                    dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get("pageCacheDynamicEntryDTOMap"),
                            new TypeReference<Map<String, PADynamicEntryDTO>>() {
                            });

                    break;
                case "2":
                    int cnt = model.getEntryRowCount("adjustresultentry");
                    if (cnt == 0) {
                        view.showTipNotification(ResManager.loadKDString("请新增数据行。", "PASelectSourceDataFormPlugin_2", "fi-pa-formplugin"));
                        return;
                    } else if (checkRequired(model, view, cnt)) {
                        return;
                    }
                    break;
                case "3_2":
                    cnt = model.getEntryRowCount("adjustresultentry");
                    if (checkRequired(model, view, cnt)) {
                        return;
                    }
                    break;
                case "3":
                    //数据调整
                    cnt = model.getEntryRowCount("adjustresultentry");
                    Map<String, String> dataStyle = dynamicEntryDTOMap.get("adjustresultentry").getDataStyle();
                    // With a single row, an empty or missing style map means no cell differs from
                    // the original, so there is nothing to return.
                    if (cnt == 1 && (dataStyle == null || dataStyle.isEmpty())) {
                        view.showTipNotification(ResManager.loadKDString("数据未做修改，请先修改。", "PASelectSourceDataFormPlugin_3", "fi-pa-formplugin"));
                        return;
                    } else if (checkRequired(model, view, cnt)) {
                        return;
                    }
                // Type "3" falls through into default, which does nothing more.
                default:
            }
            resultMap.put("data", dynamicEntryDTOMap);
            view.returnDataToParent(resultMap);
            view.close();
        }else if ("reset".equals(key)){
            FilterGrid filterGrid = this.getControl("filtergridap");
            // An empty FilterCondition clears every filter row.
            filterGrid.SetValue(new FilterCondition());
            view.updateView("filtergridap");
        }else if ("search".equals(key)){

            EntryGrid entryGrid = this.getControl("sourcedataentry");
            Integer pageRows = entryGrid.getEntryState().getPageRows();
            entryGrid.setPageRows(pageRows);

        }
    }

    private Control findControl(String key) {
        // Searches the whole form tree from its root.
        FormRoot rootControl = (FormRoot)this.getView().getRootControl();
        return this.findControl(key, rootControl.getItems());
    }

    /**
     * Depth-first: checks a control's own key before its children and returns the first match, or
     * null when no control matches.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (key.equals(ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = this.findControl(key, ((Container)ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }
    /**
     * Sets the org and period dimensions of row idx from the parent form's createorg and period
     * and locks those cells; the parent view must hold an analysismodel value. Dimensions with an
     * empty necessity or another code are left unchanged.
     */
    private void processDefaultData(IDataModel model, IFormView view, int idx) {
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObject anaModel = (DynamicObject)parentModel.getValue("analysismodel");
        DynamicObjectCollection dimEntryCol = anaModel.getDynamicObjectCollection("dimension_entry");

        for (DynamicObject dyo : dimEntryCol) {
            String necessity = dyo.getString("necessity_dim");
            if (!StringUtils.isEmpty(necessity)) {
                String dimNumber = dyo.getDynamicObject("dimension").getString("number");
                if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                    model.setValue(dimNumber, parentModel.getValue("createorg"), idx);
                    view.setEnable(Boolean.FALSE, idx, new String[]{dimNumber});
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                    model.setValue(dimNumber, parentModel.getValue("period"), idx);
                    view.setEnable(Boolean.FALSE, idx, new String[]{dimNumber});
                }
            }
        }

    }
    /**
     * Walks every row against the columns flagged required (column[4], "true" in any case) and
     * lists each missing column label (column[2]) once, in quotes and in the order first found;
     * returns true after showing the tip so callers stop. Missing labels A then B give "A"、"B".
     */
    private boolean checkRequired(IDataModel model, IFormView view, int cnt) {
        Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get("pageCacheDynamicEntryDTOMap"),
                new TypeReference<Map<String, PADynamicEntryDTO>>() {
                });
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOMap.get("adjustresultentry");
        String[][] columns = dynamicEntryDTO.getColumns();
        Set<String> errorColumn = new LinkedHashSet<>(columns.length/2);
        for (int idx = 0; idx < cnt; idx++) {
            for (String[] column : columns) {
                Object value = model.getValue(column[1], idx);
                if (Boolean.parseBoolean(column[4]) && (value == null || StringUtils.isEmpty(value.toString()))) {
                    errorColumn.add('"' + column[2] + '"');
                }
            }
        }
        if (!errorColumn.isEmpty()) {
            view.showTipNotification(String.format(ResManager.loadKDString("请按要求填写%s。", "PASelectSourceDataFormPlugin_4", "fi-pa-formplugin"), String.join("、", errorColumn)));
            return true;
        }
        return false;
    }
    /**
     * Copies model values into the cached DTO's data array and, for deletes, rebuilds the style
     * map. A positive rowCnt copies rows 0 to rowCnt-1; zero or less copies only the rows in
     * idxArr, packed into positions 0, 1 and on. Reference columns (type "1" or "2") store the
     * field's _id value.
     */
    private void setDynamicEntryDTOMap(IDataModel model, IFormView view, String entryKey, boolean deleteFlag, int rowCnt,int... idxArr) {
        Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get("pageCacheDynamicEntryDTOMap"),
                new TypeReference<Map<String, PADynamicEntryDTO>>() {
                });
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOMap.get(entryKey);
        String[][] columns = dynamicEntryDTO.getColumns();
        Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();
        Map<String, String> newDataStyleMap = new HashMap<>(8);
        boolean styleNotEmpty = dataStyleMap != null;
        Object[][] data;
        if (rowCnt <= 0) {
            data = new Object[idxArr.length][columns.length];
            int rowIdx = 0;
            for (int idx : idxArr) {
                for (int i = 0; i < columns.length; i++) {
                    data[rowIdx][i] = model.getValue(!("1".equals(columns[i][0]) || "2".equals(columns[i][0])) ? columns[i][1] : columns[i][1] + "_id", idx);
                    // In this branch style keys are matched by packed position, not by model row.
                    if (deleteFlag && styleNotEmpty && dataStyleMap.containsKey(columns[i][1] + ',' + rowIdx)) {
                        newDataStyleMap.put(columns[i][1] + ',' + rowIdx, dataStyleMap.get(columns[i][1] + ',' + rowIdx));
                    }
                }
                rowIdx++;
            }
        } else {
            data = new Object[rowCnt][columns.length];
            for (int rowIdx = 0; rowIdx < rowCnt; rowIdx++) {
                // The model has already dropped the row, so new row r at or after deleteRowIndex
                // takes the styles of old row r+1: deleting row 1 of 4 gives new rows 0, 1, 2 the
                // styles of old rows 0, 2, 3, and old row 1's styles are dropped.
                int oldRowIdx = deleteFlag && rowIdx >= Integer.parseInt(view.getPageCache().get("deleteRowIndex")) ? rowIdx + 1 : rowIdx;
                for (int i = 0; i < columns.length; i++) {
                    data[rowIdx][i] = model.getValue(!("1".equals(columns[i][0]) || "2".equals(columns[i][0])) ? columns[i][1] : columns[i][1] + "_id", rowIdx);
                    if (deleteFlag && styleNotEmpty && dataStyleMap.containsKey(columns[i][1] + ',' + oldRowIdx)) {
                        newDataStyleMap.put(columns[i][1] + ',' + rowIdx, dataStyleMap.get(columns[i][1] + ',' + oldRowIdx));
                    }
                }
            }
        }
        dynamicEntryDTO.setData(data);
        // Styles are rewritten only for deletes; an empty result is stored as null, which the OK
        // check for type "3" reads as unchanged.
        if (deleteFlag && styleNotEmpty) {
            dynamicEntryDTO.setDataStyle(newDataStyleMap.isEmpty() ? null : newDataStyleMap);
        }
        view.getPageCache().put("pageCacheDynamicEntryDTOMap", JSON.toJSONString(dynamicEntryDTOMap));

    }

    /**
     * 初始化过滤条件
     */
    private void initFilter(){
        // Shows the filter area, hides the add button, and limits the filter grid to dimension
        // fields of the detail entity built from the model's tablenumber; when no model loads, the
        // grid gets no columns.
        IFormView view = this.getView();
        view.setVisible(Boolean.TRUE,new String[]{"filterflex","filterbtn"});
        //设置过滤框添加按钮不可见
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod("filtergridap", "setAddBtnStatus",new Object[]{false});
        FilterGrid filterGrid = this.getControl("filtergridap");
        Long analysisModelId = view.getFormShowParameter().getCustomParam("analysismodel");
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
        List<Map<String, Object>> dimensionFilterColumns = Collections.emptyList();
        if (analysisModel != null) {
            String tableNumber = analysisModel.getString("tablenumber");
            String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
            dimensionFilterColumns = this.getFilterGridColumns(analysisModel, entityNumber);
            filterGrid.setEntityNumber(entityNumber);
            filterGrid.SetValue(new FilterCondition());
        }
        filterGrid.setFilterColumns(dimensionFilterColumns);
        view.updateView("filtergridap");
    }
    /**
     * Gathers lower-cased numbers of dimensions whose necessity is neither org nor period, then
     * keeps each entity filter column whose field name, or its part before the first dot, is one
     * of them: with dimension d1, both d1 and d1.name match, in any case.
     */
    private List<Map<String, Object>> getFilterGridColumns(DynamicObject analysisModel, String entityNumber) {
        List<Map<String, Object>> dimensionFilterColumns = new ArrayList<>(8);
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        Set<String> dimensionNumberSet = new HashSet<>(4);
        // A null or empty dimension entry leaves the set empty, so no column is kept.
        if (dimensionEntry != null && !dimensionEntry.isEmpty()) {
            for (DynamicObject dimensionRow : dimensionEntry) {
                String necessityDim = dimensionRow.getString("necessity_dim");
                if (!DimensionNecessityEnum.ORG.getCode().equals(necessityDim) && !DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
                    String dimensionNumber = dimension.getString("number").toLowerCase();
                    dimensionNumberSet.add(dimensionNumber);
                }
            }
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<Map<String, Object>> allFilterColumns = entityTypeUtil.createFilterColumns(entityType, false);
        for (Map<String, Object> currentFilterColumn : allFilterColumns) {
            String fieldName = String.valueOf(currentFilterColumn.get("fieldName")).toLowerCase();
            if (dimensionNumberSet.contains(fieldName)) {
                dimensionFilterColumns.add(currentFilterColumn);
            } else {
                int charIndex = fieldName.indexOf(".");
                String prefixField = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
                if (dimensionNumberSet.contains(prefixField)) {
                    dimensionFilterColumns.add(currentFilterColumn);
                }
            }
        }
        return dimensionFilterColumns;
    }

    private Map<String, DynamicObject> getDimensionsFromModelMap() {
        // Dimensions of the model passed in the analysismodel parameter, keyed by the prefix
        // getDimensionTypeQFilter looks up.
        Long analysisModelId = this.getView().getFormShowParameter().getCustomParam("analysismodel");
        return PADimensionHelper.getDimensionsFromModelMap(analysisModelId);
    }
    private QFilter getDimensionTypeQFilter(String fieldName, Map<String, DynamicObject> dimensionMap) {
        // The field name must contain a dot; its part before the first dot selects the dimension.
        DynamicObject dimension = dimensionMap.get(fieldName.substring(0, fieldName.indexOf(".")));
        return CvprofitBusinessHelper.getQFilterByDimension(dimension);
    }
}
