/*
 * Thin helpers over java.io.File that take string paths. delete and exists treat a null path as
 * absent, while join, mkdirs and makeDirs expect non-null arguments.
 */
package cn.m4399.operate;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the file at path. A null path deletes nothing and gives false.
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        // Also gives false when the file is missing or is a directory that is not empty.
        return new File(path).delete();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static String join(String parent, String child) {
        return new File(parent, child).getPath();
    }

    /**
     * True when the directory exists afterwards, whether made now or before.
     */
    public static boolean mkdirs(String path) {
        File dir = new File(path);
        // isDirectory is checked first because mkdirs gives false for a directory that already
        // exists.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Makes parent/names[0]/names[1]/..., for example makeDirs(dir, {"sdk"}) makes dir/sdk.
     */
    public static boolean makeDirs(File parent, String[] names) {
        StringBuilder path = new StringBuilder(parent.getAbsolutePath());
        for (String name : names) {
            path.append(File.separator).append(name);
        }
        return mkdirs(path.toString());
    }
}
