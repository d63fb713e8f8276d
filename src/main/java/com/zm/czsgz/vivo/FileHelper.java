/*
 * Deletes the file at the given path, doing nothing when no file is there.
 */
package com.zm.czsgz.vivo;

import java.io.File;

public class FileHelper {

    /**
     * 删除指定路径的文件（存在时）
     * @param path
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
