/*
 * Builds each page of an entry grid itself instead of relying on bound data. On every page fetch
 * it clears the entry and combines the DTO's serialized base filter with the conditions in the
 * view's filtergridap control. It then queries the model data with summary rows through
 * PAAnalysisModelHelper and copies only the requested page into the entry. Finally it records the
 * start row, page size and total row count in the entity state, so the pager reflects the whole
 * result. Any exception is logged and shown as an error notification, and the method returns true
 * either way.
 */
package kd.fi.pa.formplugin.control;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.helper.PAAnalysisModelHelper;

public class AdjustSourceEntryGrid extends EntryGrid {

    private final static Log logger = LogFactory.getLog(AdjustSourceEntryGrid.class);

    /**
     * Supplies the entity number, columns, field list and serialized filter for every fetch; it is
     * fixed at construction.
     */
    private final PADynamicEntryDTO paDynamicEntryDTO;

    public AdjustSourceEntryGrid(PADynamicEntryDTO paDynamicEntryDTO) {
        this.paDynamicEntryDTO = paDynamicEntryDTO;
    }

    @Override
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        try {

            IFormView view = this.getView();
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            //清空分录内容
            //获取分录集合
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(this.getKey());
            // Without clearing, rows from the previously shown page would stay in the entry.
            entryEntity.clear();
            //获取列集
            String[][] columns = paDynamicEntryDTO.getColumns();
            String entityNumber = paDynamicEntryDTO.getEntityNumber();
            //获取模型数据集fields
            String fields = paDynamicEntryDTO.getFields();
            QFilter qFilter = QFilter.fromSerializedString(paDynamicEntryDTO.getqFilterStr());

            FilterGrid filterGrid = view.getControl("filtergridap");
            MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, true);
            filterBuilder.buildFilter(false);
            // Writes the built filter back into the grid's condition before its QFilter is ANDed
            // onto the base filter.
            filterCondition.setFilter(filterBuilder.getFilterObject().getFilter());

            QFilter query = filterBuilder.getFilterObject().getQFilter();
            if (query != null) {
                qFilter.and(query);
            }

            // Drops the remark and valid columns; the order of the remaining columns must match
            // the value order in each data row, because data[i] is stored under
            // filterColumn[i][1].
            String[][] filterColumn = Arrays.stream(columns).filter(columnArr -> !("remark".equals(columnArr[1]) || "valid".equals(columnArr[1])))
                    .collect(Collectors.toList()).toArray(new String[][]{});


            //获取查询模型后带汇总行数据
            Object[][] dataArr = PAAnalysisModelHelper.queryModelSumPage(filterColumn, entityNumber, fields, new QFilter[]{qFilter}, 0, -1);

            //判断结束索引位置是否>总行数？
            // Past the end it starts the last page: 25 rows at 10 a page give 20, 20 rows give 10.
            int realStartRowIndex = pageIndex * pageRows > dataArr.length ? Math.max(dataArr.length - 1, 0) / pageRows * pageRows
                                                                          : (pageIndex - 1) * pageRows;
            // Ceiling division: 25 rows at 10 a page give 3 pages, and 20 rows give 2.
            int realTotalPageCount = dataArr.length % pageRows > 0 ? dataArr.length / pageRows + 1 : dataArr.length / pageRows;
            // A requested page past the end moves the current page to the last one, matching the
            // start index computed above.
            if (pageIndex > realTotalPageCount) {
                this.getEntryState().setCurrentPageIndex(realTotalPageCount);
            }
            // rowIndex counts the rows skipped before the start, and builtRows stops the copy
            // after one page.
            int rowIndex = 0, builtRows = 0;
            for (Object[] data : dataArr) {
                if (rowIndex >= realStartRowIndex) {
                    DynamicObject entry = entryEntity.addNew();
                    for (int i = 0; i < data.length; i++) {
                        entry.set(filterColumn[i][1], data[i]);
                    }
                    if (++builtRows >= pageRows) {
                        break;
                    }
                }
                rowIndex++;
            }
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            dataEntityState.setEntryStartRowIndex(this.getKey(), realStartRowIndex);
            dataEntityState.setEntryPageSize(this.getKey(), pageRows);
            // The total is the full result size, not the page size, so the pager can count pages.
            dataEntityState.setEntryRowCount(this.getKey(), dataArr.length);
        } catch (Exception exc) {
            logger.error("AdjustSourceEntryGrid onFetchPageData error", exc);
            this.getView().showErrorNotification(ResManager.loadKDString("查询源数据失败。", "AdjustSourceEntryGrid_0", "fi-pa-formplugin"));
        }
        return true;
    }
}
