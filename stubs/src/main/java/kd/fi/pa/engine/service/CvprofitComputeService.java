// Stand-in for the product's cost-volume-profit computation: sums the measures of the model's stored rows and derives the board's figures from them.
package kd.fi.pa.engine.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CvprofitComputeService {

    /**
     * Each item's measure summed over the rows of the table that the filters let through
     * (income, variablecost, fixedcost, volume), then margin = income - variablecost, profit =
     * margin - fixedcost, and, when a unit earns a margin, breakeven = fixedcost / (margin /
     * volume); "rows" is the number of rows read.
     */
    public static Map<String, Object> compute(String table, QFilter[] filters, Map<String, String> itemMeasures) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(table, String.join(",", itemMeasures.values()), filters);
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        itemMeasures.forEach((item, measure) -> {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                BigDecimal value = row.getBigDecimal(measure);
                sum = value == null ? sum : sum.add(value);
            }
            sums.put(item, sum);
            result.put(item, sum);
        });
        BigDecimal income = sums.getOrDefault("income", BigDecimal.ZERO);
        BigDecimal margin = income.subtract(sums.getOrDefault("variablecost", BigDecimal.ZERO));
        result.put("margin", margin);
        result.put("profit", margin.subtract(sums.getOrDefault("fixedcost", BigDecimal.ZERO)));
        BigDecimal volume = sums.get("volume");
        if (volume != null && volume.signum() > 0 && margin.signum() > 0) {
            BigDecimal unitMargin = margin.divide(volume, 10, RoundingMode.HALF_UP);
            result.put("breakeven", sums.getOrDefault("fixedcost", BigDecimal.ZERO).divide(unitMargin, 2, RoundingMode.HALF_UP));
        }
        result.put("rows", rows.length);
        return result;
    }
}
