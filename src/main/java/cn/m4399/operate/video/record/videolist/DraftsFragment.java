/*
 * Lists draft recordings from RecordManager storage, reusing the shared list fragment with its own
 * layout, item layout and holder. The nav bar has a title, an edit button that switches the list
 * into edit mode, and a back button that closes the fragment. Each row adds the draft's edit time
 * and hides its divider on the last existing row.
 */
package cn.m4399.operate.video.record.videolist;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ViewHolder;
import cn.m4399.operate.support.app.ViewBinder;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.VideoRecord;

public class DraftsFragment extends RecordVideoListFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_record_list_drafts_fragment;
    }

    @Override
    protected void initViews() {
        super.initViews();

        new ViewBinder(rootView)
                .setTitle(R.string.m4399_record_my_video_drafts)
                .setRightMenu(R.layout.m4399_record_list_nav_right_multiple_text,
                        new ViewBinder.ClickBinding(
                                R.id.m4399_record_id_nav_tv_edit,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshEditMode(true);
                                    }
                                }))
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
        // The edit button reflects how many drafts were loaded into videos.
        updateNavButton(videos.size(), R.id.m4399_record_id_nav_tv_edit);

        // Refreshes the shared existingCount that the item holders read to decide on the divider.
        updateExistingCount();
    }

    @Override
    public Class<? extends ViewHolder<VideoRecord>> getAdapterClass() {
        return DraftsItemHolder.class;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.m4399_record_list_drafts_item;
    }

    @Override
    public VideoRecord[] getAllVideos() {
        return RecordManager.getInstance().storage.getDraftRecords();
    }

    @Override
    public int getFilterType() {
        // Drafts report filter type 1, where MyVideoFragment reports 0.
        return 1;
    }

    private static class DraftsItemHolder extends VideoItemHolder {
        TextView editTimeView;
        View dividerView;

        @Override
        protected void findViews(View itemView) {
            super.findViews(itemView);

            editTimeView = itemView.findViewById(
                    R.id.m4399_record_drafts_item_edit_time);
            dividerView = itemView.findViewById(R.id.m4399_id_divider);
        }

        @Override
        protected void bind(int position, VideoRecord record) {
            super.bind(position, record);
            // Edit time is formatted as a full date with a 24-hour clock time down to seconds.
            editTimeView.setText(StringUtils.formatDate(record.getEditTime(), "yyyy-MM-dd HH:mm:ss"));
            // existingCount is static on RecordVideoListFragment; with 5 existing rows, only
            // position 4 hides its divider.
            dividerView.setVisibility(position == RecordVideoListFragment.existingCount - 1 ? View.GONE : View.VISIBLE);
        }

    }
}
