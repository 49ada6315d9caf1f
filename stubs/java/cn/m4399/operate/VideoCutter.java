// A plain stand-in for the ffmpeg engine's cut (no served package does its work here): it copies the file and records the kept range.
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cuts length ms beginning at start ms of a video into a new file. The real engine re-encodes that
 * range; this stand-in copies the whole file to the output and records the range kept in RANGES
 * (by output path, {start, length} in ms), where a test or run reads it.
 */
public class VideoCutter {
    public static final Map<String, long[]> RANGES = new ConcurrentHashMap<>();

    /**
     * Answers OK when the output was written, BAD when the source could not be read or the output
     * written.
     */
    public static void cut(String path, long start, long length, String outputPath, ResultCallback<Void> callback) {
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(outputPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onResult(new AlResult<Void>(AlResult.BAD));
            return;
        }
        RANGES.put(outputPath, new long[]{start, length});
        callback.onResult(new AlResult<Void>(AlResult.OK));
    }
}
