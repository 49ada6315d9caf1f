/*
 * Binds one grid cell, showing the video's thumbnail and formatted duration. The bitmap is taken
 * from the fragment's shared cache, or decoded from file with the shared options and then cached.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.ViewHolder;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.VideoRecord;

class VideoItemHolder extends ViewHolder<VideoRecord> {

    private ImageView thumbnailView;
    private TextView durationView;

    @Override
    protected void findViews(View view) {
        thumbnailView = (ImageView) view.findViewById(R.id.m4399_record_video_thumbnail);
        durationView = (TextView) view.findViewById(R.id.m4399_record_video_item_duration);
    }

    @Override
    protected void bind(int position, VideoRecord video) {
        // The cache is null before the first load or after onDestroy, so it is created here on
        // demand.
        if (RecordVideoListFragment.thumbnailCache == null) {
            RecordVideoListFragment.initThumbnailCache();
        }

        Bitmap bitmap;
        // On a miss the file is decoded with the fragment's shared sample options.
        if (RecordVideoListFragment.thumbnailCache.get(video.getThumbnailPath()) == null) {
            bitmap = BitmapFactory.decodeFile(video.getThumbnailPath(),
                    RecordVideoListFragment.decodeOptions);
        } else {
            bitmap = RecordVideoListFragment.thumbnailCache.get(video.getThumbnailPath());
        }
        // A missing or undecodable file gives null, which clears the view.
        if (bitmap != null) {
            // A cache hit is put back under the same key, which just replaces the entry.
            RecordVideoListFragment.thumbnailCache.put(video.getThumbnailPath(), bitmap);
        }
        thumbnailView.setImageBitmap(bitmap);
        durationView.setText(RecordManager.getInstance().storage.formatDuration(video.getDuration()));
    }
}
