// Stand-in for the platform's text field metadata.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {

    /** The stand-in does not cut texts: the length is not kept. */
    public void setMaxLength(int maxLength) {
    }
}
