/*
 * Holds one pair of form fields, a display text field and a value field, and copies their text and
 * value between this holder and an IDataModel, either on the header or on the current row of an
 * entry entity. The two field keys are fixed when the object is built, while text and value are
 * the shared mutable state. pickValue fills that state from the model and fillValue writes it
 * back. callBackValue fills it from the data a closed popup returns. isSameValue compares only the
 * value field against the model.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.fi.pa.utils.PAUtil;

public class TagTextFiledData implements Serializable {
    private static final long serialVersionUID = 5724147110201845897L;

    /**
     * The value field key is derived from the text key, e.g. "org" gives the value key "org_tag".
     */
    public TagTextFiledData(String textnumber){
        this.textnumber = textnumber;
        this.valuenumber = textnumber + "_tag";
    }

    public TagTextFiledData(String textnumber,String valuenumber){
        this.textnumber = textnumber;
        this.valuenumber = valuenumber;
    }

    private final String textnumber;
    private final String valuenumber;
    private String text;
    private String value;
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TagTextFiledData pickValue(IDataModel model){
        text = (String)model.getValue(textnumber);
        value = (String)model.getValue(valuenumber);
        return this;
    }

    /**
     * The row index comes from the entry's current row, so this reads whatever row is focused when
     * called.
     */
    public TagTextFiledData pickValue(IDataModel model, String entryentity) {
        int rowIndex= model.getEntryCurrentRowIndex(entryentity);
        text = (String)model.getValue(textnumber,rowIndex);
        value = (String)model.getValue(valuenumber,rowIndex);
        return this;
    }

    public void fillValue(IDataModel model, String entryentity) {
        int rowIndex= model.getEntryCurrentRowIndex(entryentity);
        model.setValue(textnumber,text,rowIndex);
        model.setValue(valuenumber,value,rowIndex);
    }

    /**
     * Only the value field is compared, so a differing text with equal value still counts as the
     * same.
     */
    public boolean isSameValue(IDataModel model){
        Object modelValue = model.getValue(valuenumber);
        return Objects.equals(modelValue,value);
    }

    public void fillValue(IDataModel model) {
        model.setValue(textnumber,text);
        model.setValue(valuenumber,value);
    }
    /**
     * For a selection collection, value becomes every selected primary key joined by commas and
     * text becomes the names of at most the first 100 rows. An empty collection leaves both
     * unchanged. A Map supplies its "value" and "text" entries, a String is used for both, and any
     * other type throws KDBizException.
     */
    public void callBackValue(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection data = (ListSelectedRowCollection)returnData;
            if (!data.isEmpty()) {
                String idcollect = data.stream().map(row -> String.valueOf(row.getPrimaryKeyValue())).collect(Collectors.joining(","));
                setValue(idcollect);
                String desccollect = data.stream().limit(100).map(ListSelectedRow::getName).collect(Collectors.joining(","));
                setValue(idcollect);
                // Example: 150 rows give text from the first 100 names, cut to 200 characters and
                // then suffixed with "..." even if shorter than 200; 10 names totalling 250
                // characters become the first 200 plus "...".
                if( data.size() > 100 ||  desccollect.length() > 200){
                    desccollect = desccollect.substring(0,Math.min(200,desccollect.length())) + "...";
                }
                setText(desccollect);
            }
        }else if(returnData instanceof Map){
            Map<String, String> map = PAUtil.cast(returnData);
            this.setValue(map.get("value"));
            this.setText(map.get("text"));
        }else if(returnData instanceof String){
            this.setValue((String)returnData);
            this.setText((String)returnData);
        }else{
            throw new KDBizException("not support this closedCallBack returnData");
        }
    }

}
