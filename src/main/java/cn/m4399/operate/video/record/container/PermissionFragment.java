/*
 * Runs the two-step permission flow for recording. onCreate asks for RECORD_AUDIO only when the
 * voice switch is on and the permission is not held; otherwise it goes straight to the capture
 * prompt. onRequestPermissionsResult then asks for capture whatever the answer. onActivityResult
 * either hands the grant to RecordService and marks the manager waiting, or shows a toast, and
 * then finishes the page.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import cn.m4399.operate.R;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * The permission page, shown see-through in OperateActivity: it asks for the microphone when the
 * voice switch is on (without it the recording is silent), then for the screen capture. A granted
 * capture goes to RecordService as action 1 and the recording waits for the game to come back
 * (STATE_WAITING_RESUME); either way the page closes.
 */
public class PermissionFragment extends AbsFragment {
    /**
     * Request codes that tell the audio answer from the capture answer.
     */
    static final int REQUEST_AUDIO = 1;
    static final int REQUEST_CAPTURE = 2;

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_record_permission_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the request is already under way.
        if (savedInstanceState != null) {
            return;
        }
        if (RecordSettings.isVoiceSwitchOn() && requireContext().checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
        } else {
            requestCapture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant is not checked here; RecordService checks it again before each recording and
        // records without sound when it is missing.
        if (requestCode == REQUEST_AUDIO) {
            requestCapture();
        }
    }

    private void requestCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) requireContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The system's capture consent screen; its answer arrives in onActivityResult.
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(requireActivity(), RecordService.class);
            intent.putExtra(RecordService.KEY_ACTION, 1);
            // Always RESULT_OK here, which MediaProjectionManager needs together with data to give
            // a projection.
            intent.putExtra(RecordService.KEY_RESULT_CODE, resultCode);
            intent.putExtra(RecordService.KEY_RESULT_DATA, data);
            RecordService.startAction(requireActivity(), intent);
            // Set after the service is asked to start; the service sets STATE_BACKGROUND only once
            // recording starts.
            RecordManager.getInstance().state = RecordManager.STATE_WAITING_RESUME;
        } else {
            Toaster.show(R.string.m4399_record_permission_denied);
        }
        finish();
    }
}
