// Stand-in for the platform's filter metadata: the stand-in's own compare types, by compare group.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterMetadata {

    private static final FilterMetadata INSTANCE = new FilterMetadata();

    /** id, name, operator of every compare type the stand-in knows. */
    private static final String[][] TYPES = {
        {"10", "等于", "="}, {"11", "不等于", "<>"}, {"12", "大于", ">"}, {"13", "大于或等于", ">="},
        {"14", "小于", "<"}, {"15", "小于或等于", "<="}, {"17", "包含", "like"}, {"19", "在...中", "in"},
        {"21", "不在...中", "notin"}, {"36", "开始于", "start"}, {"65", "结束于", "end"},
        {"18", "为空", "isnull"}, {"22", "不为空", "notnull"}, {"-1", "等于", "="}, {"-2", "不等于", "<>"}};

    /** Compare group: 0 text, 1 number, 2 date, 9 id. */
    private static final Map<String, List<String>> GROUPS = Map.of(
            "0", List.of("10", "11", "17", "36", "65", "19", "21", "18", "22"),
            "1", List.of("10", "11", "12", "13", "14", "15", "19", "21", "18", "22"),
            "2", List.of("10", "11", "12", "13", "14", "15", "18", "22"),
            "9", List.of("-1", "-2", "19", "21", "18", "22"));

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** A new list of the group's compare types, which the caller may change. */
    public List<CompareType> getCompareTypes(String compareGroupId) {
        List<CompareType> types = new ArrayList<>();
        for (String id : GROUPS.getOrDefault(compareGroupId, List.of())) {
            types.add(getCompareType(id));
        }
        return types;
    }

    public CompareType getCompareType(String id) {
        for (String[] type : TYPES) {
            if (type[0].equals(id)) {
                return new CompareType(type[0], type[1], type[2]);
            }
        }
        return null;
    }
}
