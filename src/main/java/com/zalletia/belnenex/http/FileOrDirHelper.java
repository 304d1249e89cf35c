package com.zalletia.belnenex.http;

import java.io.File;

public class FileOrDirHelper {
    private FileOrDirHelper() {
    }

    /**
     * Deletes the tree depth-first and stops at the first failure. A missing path or a plain file
     * returns false.
     */
    public static boolean deleteDirectory(File rootDir) {
        boolean isOperateSuc = false;
        if (rootDir.exists() && rootDir.isDirectory()) {
            File[] fils = rootDir.listFiles();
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
     * Returns true whenever a regular file existed, even if delete() itself did not succeed.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }
}
