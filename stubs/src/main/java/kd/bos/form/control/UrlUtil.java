// Stand-in for the platform's URL helper: a parameter of a URL's query.
package kd.bos.form.control;

public class UrlUtil {

    /** The value of that parameter of the URL's query, or null. */
    public static String getParam(String url, String name) {
        int query = url.indexOf('?');
        for (String pair : url.substring(query + 1).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return pair.substring(equals + 1);
            }
        }
        return null;
    }
}
