/*
 * Stand-in for the host platform's multi-language texts: gives the default-language text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType) {
        return description;
    }
}
