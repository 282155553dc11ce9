/*
 * Plain holder of the board's filter values, serialised to JSON and back by field name, so
 * renaming a field changes the stored form. equals and hashCode both use all ten fields: two
 * params are equal when every field matches, with null matching null, and orgsetId compares as a
 * Set, so order does not matter.
 */
package kd.fi.pa.cost.data;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

/**
 * 本量利看板的查询参数: what the board's filter panel holds; kept as JSON in the page cache and in a
 * snapshot, and compared by value.
 */
public class CvprofitQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String analysistype;
    private Long analysisobjectId;
    private String name;
    private Long modelId;
    /**
     * The chosen orgs; CvprofitSchema.valid treats null and empty alike as missing, and exec
     * filters the model's org dimension with them.
     */
    private Set<Long> orgsetId;
    /**
     * The period dimension's entity; when it is set, valid reports the period as missing until
     * periodId is set too.
     */
    private String periodentity;
    private Long periodId;
    /**
     * When set, valid requires dimensionmember_tag and exec filters the model's rows by that
     * dimension's members.
     */
    private Long dimensionId;
    private String dimensionmember;
    /**
     * The members the query filters on: "from~to" for a DATE dimension, one per line for OTHER,
     * otherwise comma-separated, parsed as long ids for DATABASE, ASSISTANTDATA and PERIOD; for
     * example "1,2" gives the ids 1 and 2.
     */
    private String dimensionmember_tag;

    public String getAnalysistype() {
        return analysistype;
    }

    public void setAnalysistype(String analysistype) {
        this.analysistype = analysistype;
    }

    public Long getAnalysisobjectId() {
        return analysisobjectId;
    }

    public void setAnalysisobjectId(Long analysisobjectId) {
        this.analysisobjectId = analysisobjectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Set<Long> getOrgsetId() {
        return orgsetId;
    }

    public void setOrgsetId(Set<Long> orgsetId) {
        this.orgsetId = orgsetId;
    }

    public String getPeriodentity() {
        return periodentity;
    }

    public void setPeriodentity(String periodentity) {
        this.periodentity = periodentity;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionmember() {
        return dimensionmember;
    }

    public void setDimensionmember(String dimensionmember) {
        this.dimensionmember = dimensionmember;
    }

    public String getDimensionmember_tag() {
        return dimensionmember_tag;
    }

    public void setDimensionmember_tag(String dimensionmember_tag) {
        this.dimensionmember_tag = dimensionmember_tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CvprofitQueryParam)) {
            return false;
        }
        CvprofitQueryParam other = (CvprofitQueryParam) o;
        // For example, two params that differ only in orgsetId order, {1,2} against {2,1}, are
        // equal.
        return Objects.equals(analysistype, other.analysistype) && Objects.equals(analysisobjectId, other.analysisobjectId)
                && Objects.equals(name, other.name) && Objects.equals(modelId, other.modelId)
                && Objects.equals(orgsetId, other.orgsetId) && Objects.equals(periodentity, other.periodentity)
                && Objects.equals(periodId, other.periodId) && Objects.equals(dimensionId, other.dimensionId)
                && Objects.equals(dimensionmember, other.dimensionmember)
                && Objects.equals(dimensionmember_tag, other.dimensionmember_tag);
    }

    @Override
    public int hashCode() {
        // It must hash exactly the fields equals compares, so a field added to one must be added
        // to the other.
        return Objects.hash(analysistype, analysisobjectId, name, modelId, orgsetId, periodentity, periodId, dimensionId,
                dimensionmember, dimensionmember_tag);
    }
}
