/*
 * Holds the arguments of one video cut and, when run, hands them to VideoCutter with a CutCallback
 * that cleans up afterwards; RecordManager.cutVideo posts it on the main handler.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.VideoCutter;

class CutTask implements Runnable {
    final RecordManager manager;
    final String path;
    final long start;
    final long length;
    final String outputPath;

    CutTask(RecordManager manager, String path, long start, long length, String outputPath) {
        this.manager = manager;
        this.path = path;
        this.start = start;
        this.length = length;
        this.outputPath = outputPath;
    }

    @Override
    public void run() {
        VideoCutter.cut(path, start, length, outputPath, new CutCallback(this));
    }
}
