package kd.fi.pa.dto;

import java.io.Serializable;

import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 分摊因子维度值: one dimension value of a share factor's entry row (the period, or a dimension by
 * its number), kept as JSON in the row's dimensionjson_tag. A base data, assistant data or period
 * value is the id of its row; an enum or text value is the value itself.
 */
public class ShareFactorDimensionDTO implements Serializable {
    /**
     * Kept at 1L so serialized copies still read back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * "period" marks the period, as ShareFactorExportHandler writes it; any other text is a
     * dimension's number.
     */
    private String number;
    private DimensionTypeEnum type;
    /**
     * An Object, so after a JSON round trip an id comes back as whichever number type the parser
     * picks. Compare values by their text.
     */
    private Object value;

    /** For reading the JSON back. */
    public ShareFactorDimensionDTO() {
    }

    public ShareFactorDimensionDTO(String number, DimensionTypeEnum type, Object value) {
        this.number = number;
        this.type = type;
        this.value = value;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public DimensionTypeEnum getType() {
        return type;
    }

    public void setType(DimensionTypeEnum type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
