// Stand-in for the platform's text column of a report.
package kd.bos.entity.report;

public class TextReportColumn extends AbstractReportColumn {

    private boolean hyperlink;

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
