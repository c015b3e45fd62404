// Stand-in for the platform's resource manager: no translations, the given text is used as it is.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String id, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
