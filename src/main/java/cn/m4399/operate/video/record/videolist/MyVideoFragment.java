/*
 * Lists the user's saved videos and manages the nav bar around them: an edit button, a drafts
 * button that opens DraftsFragment, and a back button that restores the configured orientation and
 * closes. updateDraftsTab recomputes the drafts button's visibility and badge whenever the adapter
 * data changes, and again 800 ms after each resume. The badge count is 1 if storage marks any
 * draft as new, and 0 otherwise.
 */
package cn.m4399.operate.video.record.videolist;

import android.database.DataSetObserver;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.ViewHolder;
import cn.m4399.operate.support.app.ViewBinder;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.VideoRecord;

/**
 * Lists the user's videos and opens {@link DraftsFragment} for the drafts.
 */
public class MyVideoFragment extends RecordVideoListFragment {
    /**
     * Handle the show status of "Drafts" nav button.
     */
    public void updateDraftsTab() {
        // Depends on the edit mode and whether there are any videos.
        // The drafts button shows when not in edit mode, or in edit mode only if there are no
        // videos.
        setViewVisible(R.id.m4399_record_id_nav_tv_drafts, !editMode || videos.size() == 0);

        // Flag the drafts button if any draft is marked by the storage.
        int dailyCount = 0;
        // Stops at the first new draft, since the badge only needs to know whether one exists.
        for (VideoRecord video : getContainer().storage.getDraftRecords()) {
            if (getContainer().storage.isNew(video)) {
                dailyCount = 1;
                break;
            }
        }
        // The count is only ever 0 or 1, so the badge never shows the number of new drafts.
        updateNavButton(dailyCount, R.id.m4399_record_id_nav_tv_drafts);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_record_list_my_video_fragment;
    }

    @Override
    protected void initViews() {
        super.initViews();

        new ViewBinder(rootView)
                .setTitle(R.string.m4399_record_menu_my_video)
                .setRightMenu(R.layout.m4399_record_list_nav_right_multiple_text,
                        new ViewBinder.ClickBinding(
                                R.id.m4399_record_id_nav_tv_edit,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // After the edit mode refresh, the drafts button is hidden
                                        // while editing; the adapter observer may show it again
                                        // when the list is empty.
                                        refreshEditMode(true);
                                        setViewVisible(R.id.m4399_record_id_nav_tv_drafts,
                                                !editMode);
                                    }
                                }),
                        new ViewBinder.ClickBinding(
                                R.id.m4399_record_id_nav_tv_drafts,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openFragment(new DraftsFragment(), true);
                                    }
                                }))
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        // Every adapter data change re-evaluates the drafts button's visibility and badge.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateDraftsTab();
            }
        });

        // The edit button reflects the number of loaded videos.
        updateNavButton(videos.size(), R.id.m4399_record_id_nav_tv_edit);
    }

    @Override
    public boolean onBackPressed() {
        // The activity is returned to the orientation from the SDK config before the fragment
        // closes; returning true marks the back press as handled.
        restoreOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        // Close this fragment
        close();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update drafts tab when we're fully resumed.
        getContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDraftsTab();
            }
        }, 800L);
    }

    @Override
    public Class<? extends ViewHolder<VideoRecord>> getAdapterClass() {
        return VideoItemHolder.class;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.m4399_record_list_my_video_item;
    }

    @Override
    public VideoRecord[] getAllVideos() {
        return RecordManager.getInstance().storage.getMyVideoRecords();
    }

    @Override
    public int getFilterType() {
        // My videos report filter type 0, where drafts report 1.
        return 0;
    }
}
