/*
 * Copies one file's bytes to another path in 2048-byte chunks. It returns the destination File on
 * success, and null when the source does not exist or an IOException is caught.
 */
package com.veltadex.moocmate.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Description:文件操作工具
 */
public class FileUtil {

    public static File copyFile(Context context, String src, String dis) {
        File srcFile = new File(src);
        File disFile = new File(dis);

        if (srcFile.exists()) { // 文件存在时
            InputStream is = null; // 读入原文件
            try {
                is = new FileInputStream(srcFile);
                FileOutputStream os = new FileOutputStream(disFile);
                byte[] buffer = new byte[2048];
                int length;
                // read returns -1 at end of stream, and only the count actually read is written. A
                // final chunk of 500 bytes therefore writes just 500.
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                is.close();
                os.flush();
                os.close();
                return disFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
