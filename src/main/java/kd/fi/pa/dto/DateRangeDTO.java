package kd.fi.pa.dto;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * A date range, held as its start and end date and written as the range text
 * "yyyy-MM-dd~yyyy-MM-dd", e.g. "2026-01-01~2026-03-31".
 */
public class DateRangeDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = "~";
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private final Date startDate;
    private final Date endDate;

    /**
     * Reads a range text; a text that is not two dates joined by "~" raises KDBizException.
     */
    public DateRangeDTO(String dateRange) {
        // parts runs before any field is set; a null text throws NullPointerException from split
        // rather than KDBizException.
        this(parts(dateRange));
    }

    /**
     * A constructor must call this() first, so the parsed pair arrives as one array and goes on to
     * the checking constructor.
     */
    private DateRangeDTO(Date[] dates) {
        this(dates[0], dates[1]);
    }

    /**
     * Both dates are required and the start may not come after the end.
     */
    public DateRangeDTO(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            throw new KDBizException(ResManager.loadKDString("请填写开始日期和结束日期。", "DateRangeDTO_0", "fi-pa-formplugin"));
        }
        if (startDate.after(endDate)) {
            throw new KDBizException(ResManager.loadKDString("开始日期不能晚于结束日期。", "DateRangeDTO_1", "fi-pa-formplugin"));
        }
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * The range text of the two dates.
     */
    public String getDateRange() {
        // SimpleDateFormat is not thread-safe, so each call makes its own. It formats in the
        // default time zone, the zone toDate parses into.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        return format.format(startDate) + SEPARATOR + format.format(endDate);
    }

    private static Date[] parts(String dateRange) {
        // Limit -1 keeps trailing empty parts, so "2026-01-01~" splits into two and the empty part
        // fails to parse. "a~b~c" gives three parts and is refused.
        String[] texts = dateRange.split(SEPARATOR, -1);
        try {
            if (texts.length == 2) {
                return new Date[] {toDate(texts[0]), toDate(texts[1])};
            }
        } catch (DateTimeParseException e) {
            // reported below with the whole text
        }
        throw new KDBizException(String.format(ResManager.loadKDString("日期范围“%s”无法识别，应为“开始日期~结束日期”，如 2026-01-01~2026-03-31。",
                "DateRangeDTO_2", "fi-pa-formplugin"), dateRange));
    }

    private static Date toDate(String text) {
        // LocalDate.parse takes ISO text like 2026-01-01, and the trim lets "2026-01-01 ~
        // 2026-03-31" pass. Both dates become midnight in the system zone.
        return Date.from(LocalDate.parse(text.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
