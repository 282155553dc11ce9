// Stand-in for the platform's decimal column of a report: shown at its scale, summed in the total row when summary is 1, a zero blank unless zeroShow.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalReportColumn extends AbstractReportColumn {

    private int scale = 2;
    private int summary;
    private boolean zeroShow;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** 1: the total row sums the column. */
    public void setSummary(int summary) {
        this.summary = summary;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    @Override
    public boolean isSummary() {
        return summary == 1;
    }

    @Override
    public String show(Object value) {
        if (value == null) {
            return "";
        }
        BigDecimal amount = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        if (amount.signum() == 0 && !zeroShow) {
            return "";
        }
        return amount.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
