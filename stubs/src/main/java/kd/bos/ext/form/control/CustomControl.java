// Stand-in for the platform's custom control: a control the client draws itself; the data sent to it is printed, and its events go to the form's plug-ins (customEvent).
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;
import standin.Host;

public class CustomControl extends Control {

    /** Sends data to the client: "client: KEY setData JSON", the keys of its maps sorted. */
    public void setData(Object data) {
        Host.client(getKey(), "setData", JSON.toJSONString(data, SerializerFeature.MapSortField,
                SerializerFeature.DisableCircularReferenceDetect));
    }
}
