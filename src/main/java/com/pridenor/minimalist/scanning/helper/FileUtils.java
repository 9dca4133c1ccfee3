/*
 * Static file helpers that create a directory and report the outcome as a message, measure a file,
 * read a whole file into memory, and build timestamp names that end in a random five-digit number.
 */
package com.pridenor.minimalist.scanning.helper;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * 文件操作 帮助类
 */
public class FileUtils {

    /**
     * 创建文件夹
     */
    public static String createDir(String dirPath) {
        // Returns one of three status messages rather than a boolean: created, failed, or already
        // present as a directory.
        String message;
        // 文件夹是否已存在 | 如果是文件 也应当创建文件夹
        File file = new File(dirPath);
        if (!file.exists()) { // 不存在
            // 创建文件夹
            if (!file.mkdirs()) {
                message = "创建文件夹失败";
            } else {
                message = "创建文件夹成功";
            }
        } else { // 文件夹已存在
            // When the path exists but is a file, mkdirs is still attempted, and its result picks
            // the message.
            if (file.isFile()) { // 创建重名文件夹
                if (!file.mkdirs()) {
                    message = "创建文件夹失败";
                } else {
                    message = "创建文件夹成功";
                }
            } else {
                message = "文件夹已存在，无需创建";
            }
        }
        return message;
    }

    /**
     * 取得文件大小
     */
    public static long getFileSize(File file) {
        // The size comes from FileInputStream.available(), and a missing file or any exception
        // yields 0.
        long s = 0;
        try {
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    s = fis.available();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    // 文件名后缀：时间加随机数
    public static String getFileNameSuffix() {
        return formatTimeName("yyyyMMdd_HHmmss");
    }

    // 得到时间生成名称
    public static String getTimeName() {
        return formatTimeName("");
    }

    // 得到时间生成名称
    public static String formatTimeName(String format) {
        // An empty or null format falls back to yyyyMMddHHmmss, which getTimeName relies on by
        // passing an empty string.
        if (TextUtils.isEmpty(format)) {
            format = "yyyyMMddHHmmss";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        // The random tail is (int)(nextDouble × 90000) + 10000, so it always has five digits, from
        // 10000 to 99999. For example, 0.5 gives 45000 + 10000 = 55000.
        return sdf.format(Calendar.getInstance().getTime()) + "_" + ((int) (new Random().nextDouble() * 90000) + 10000);
    }

    /**
     * 读取文件字节数组
     */
    public static byte[] readFileBytes(String fileName) {
        byte[] buffer = null;
        try {
            File file = new File(fileName);
            // The file length only sets the starting capacity of the buffer. The loop copies
            // 1024-byte chunks until read returns -1.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                int buf_size = 1024;
                buffer = new byte[buf_size];
                int len = 0;
                while (-1 != (len = in.read(buffer, 0, buf_size))) {
                    bos.write(buffer, 0, len);
                }
            }
            buffer = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing file, returns null instead of a partial array.
            buffer = null;
        }
        return buffer;
    }

}
