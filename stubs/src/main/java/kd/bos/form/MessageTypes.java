// Stand-in for the platform's message box types.
package kd.bos.form;

public enum MessageTypes {
    Default
}
