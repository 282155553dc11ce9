package kd.fi.pa.review.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PAMeasureHelper;
import kd.fi.pa.review.DataReviewHelper;

/**
 * 某时间戳的汇总数据: a summary row of a model as it stood at a datestamp: its value the sum of its
 * details written until then, or the stored value when it has no details.
 */
public class PASummaryDataByStampDTO {

    private final DynamicObject anaModel;
    private final DynamicObject summary;
    private final String measureNumber;
    private final Long dateStamp;
    private final List<DynamicObject> details;

    /**
     * The model, the summary and all of its details are loaded once here. The getters work on
     * these and never reload.
     */
    public PASummaryDataByStampDTO(Long modelId, Long summaryId, String measureNumber, Long dateStamp) {
        this.anaModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        this.summary = DataReviewHelper.getSummaryById(modelId, summaryId, measureNumber);
        this.measureNumber = measureNumber;
        this.dateStamp = dateStamp;
        this.details = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, summaryId, measureNumber);
    }

    public DynamicObject getAnaModel() {
        return anaModel;
    }

    public DynamicObject getSummary() {
        return summary;
    }

    /** The details written at the datestamp. */
    public List<DynamicObject> getDetailsOfSummaryByCurrentDateStamp() {
        // Only rows whose datestamp equals this one are returned, not the earlier ones.
        return DataReviewHelper.getDetailsByDatestamp(details, dateStamp);
    }

    /** The measure's name and the summary's value at the datestamp, at the measure's precision. */
    public Tuple<String, String> getMeasureNameAndValue() {
        // The measure's name comes from the model's measure entry. It is empty when the model has
        // no measure of that number.
        String measureName = anaModel.getDynamicObjectCollection("measure_entry").stream().map(row -> row.getDynamicObject("measure"))
                .filter(measure -> measureNumber.equals(measure.getString("number"))).map(measure -> measure.getString("name"))
                .findFirst().orElse("");
        // With no details, the stored value is used. Otherwise details up to and including the
        // datestamp are summed and null amounts skipped: 10 at 1, 5 at 2 and 3 at 3 give 15 at
        // datestamp 2.
        BigDecimal value = details.isEmpty() ? summary.getBigDecimal(measureNumber)
                : details.stream().filter(detail -> detail.getLong("datestamp") <= dateStamp).map(detail -> detail.getBigDecimal(measureNumber))
                .filter(amount -> amount != null).reduce(BigDecimal.ZERO, BigDecimal::add);
        int scale = PAMeasureHelper.getMeasureScale(anaModel.getDynamicObject("analysis_system").getLong("id"), measureNumber);
        // A null value counts as zero. HALF_UP at scale 2 turns 1.005 into 1.01.
        return new Tuple<>(measureName, (value == null ? BigDecimal.ZERO : value).setScale(scale, RoundingMode.HALF_UP).toString());
    }

    /** The name of the model's dimension of that necessity and its value on the summary; null when the model has none. */
    public Tuple<String, String> getNecessaryDimensionNameAndValue(DimensionNecessityEnum necessity) {
        // The necessity map is rebuilt on every call.
        DynamicObject dimension = DataReviewHelper.getDimensionNecessityMap(anaModel).get(necessity);
        return dimension == null ? null
                : new Tuple<>(dimension.getString("name"), DataReviewHelper.translateDataValueToDimensionValue(dimension, summary));
    }
}
