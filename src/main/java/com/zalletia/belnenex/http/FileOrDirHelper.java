package com.zalletia.belnenex.http;

import java.io.File;

public class FileOrDirHelper {
    private FileOrDirHelper() {
    }

    /**
     * Deletes the tree depth-first and stops at the first failure. A missing path, a plain file or
     * a folder that cannot be listed returns false.
     */
    public static boolean deleteDirectory(File rootDir) {
        boolean isOperateSuc = false;
        if (rootDir.exists() && rootDir.isDirectory()) {
            File[] fils = rootDir.listFiles();
            if (fils == null) {
                return false;
            }
            isOperateSuc = true;
            int i = 0;
            while (i < fils.length) {
                if (fils[i].isFile()) {
                    isOperateSuc = deleteFile(fils[i].getAbsolutePath());
                    if (!isOperateSuc) {
                        break;
                    }
                } else {
                    isOperateSuc = deleteDirectory(fils[i]);
                    if (!isOperateSuc) {
                        break;
                    }
                }
                i++;
            }
            if (isOperateSuc && rootDir.delete()) {
                isOperateSuc = true;
            } else {
                isOperateSuc = false;
            }
            return isOperateSuc;
        }
        return isOperateSuc;
    }

    /**
     * Returns true when a regular file existed and delete() removed it.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }
}
