/*
 * Receives the result of the dynamic load started by LifecycleWatcher: success resumes the
 * recording service, while failure returns to the record menu, drops the recording and sets the
 * state back to idle.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.support.AlResult;

class LoadCallback implements ResultCallback<Void> {
    final LifecycleWatcher watcher;

    LoadCallback(LifecycleWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // Cleared first on either outcome, so a later resume can start a new load.
        watcher.loading = false;
        if (result.success()) {
            watcher.manager.resumeService(watcher.activity);
        } else {
            // 加载失败，回到录像菜单并删除录像
            RecordMenu.showMenu(watcher.activity);
            FileUtils.delete(watcher.manager.storage.getOrCreateVideoFile(false));
            Toaster.show(R.string.m4399_record_container_sus_dynamic_load_failure);
            watcher.manager.state = RecordManager.STATE_IDLE;
        }
    }
}
