/*
 * Handles the end of a cut started by CutTask: on success it deletes the uncut source file and
 * builds a thumbnail for the output with flag 2; on failure neither file is touched.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.AlResult;

class CutCallback implements ResultCallback<Void> {
    final CutTask task;

    CutCallback(CutTask task) {
        this.task = task;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            // 裁剪前的视频不需要。
            FileUtils.delete(task.path);
            task.manager.storage.generateThumbnail(task.outputPath, 2);
        }
    }
}
