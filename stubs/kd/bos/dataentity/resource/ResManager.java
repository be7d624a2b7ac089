// Stand-in for the host platform's resource texts: the given text, formatted when args are given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String id, String group, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
