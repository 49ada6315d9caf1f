/*
 * Shows recorded videos in a grid, where tapping a video plays it, and in edit mode videos can be
 * ticked and deleted after a confirm dialog. Subclasses supply the source records, the record type
 * to keep, the item layout and the holder class. The lists videos and checkedStates run in
 * parallel and must stay index-aligned, while selectedCount tracks the ticks and drives the delete
 * button and select-all box through updateDeleteButton. initViews loads the lists and wires the
 * listeners, and each later resume rechecks the lists against storage after a delay. The static
 * thumbnail cache and decode options are shared with VideoItemHolder.
 */
package cn.m4399.operate.video.record.videolist;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ClassListAdapter;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ScreenUtils;
import cn.m4399.operate.VideoPlayer;
import cn.m4399.operate.ViewHolder;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.VideoRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class RecordVideoListFragment extends AbsFullScreenFragment {

    /**
     * Starts with only the records whose files existed at load; entry i pairs with checkedStates
     * entry i, so every add or remove must touch both lists at the same index.
     */
    List<VideoRecord> videos = new ArrayList<VideoRecord>();
    /**
     * Number of ticked entries; being static, it is shared by every instance of every subclass,
     * and loadVideos and a confirmed delete reset it to zero.
     */
    private static int selectedCount;
    private GridView gridView;
    private CheckBox selectAllBox;
    /** shared between fragments */
    static BitmapFactory.Options decodeOptions;
    /**
     * Static bitmap cache keyed by thumbnail path and sized in kilobytes; initThumbnailCache
     * creates it, and onDestroy empties it and sets it to null.
     */
    static LruCache<String, Bitmap> thumbnailCache;
    private TextView deleteButton;
    /**
     * Set in initViews so that the resume right after creation does not refresh a list that was
     * just loaded.
     */
    private boolean skipNextResume;
    ClassListAdapter<VideoRecord> adapter;
    /**
     * One flag per entry in videos, true when that entry is ticked.
     */
    private List<Boolean> checkedStates = new ArrayList<Boolean>();
    boolean editMode;
    /**
     * Count of source records whose files exist, recomputed by updateExistingCount.
     */
    static int existingCount;

    private void updateDeleteButton() {
        if (selectedCount > 0) {
            deleteButton.setText(ResUtils.format(R.string.m4399_record_video_delete_count, new Object[]{selectedCount}));
            deleteButton.setBackgroundResource(R.drawable.m4399_ope_ripple_r4_green);
            deleteButton.setTextColor(Color.WHITE);
        } else {
            deleteButton.setText(R.string.m4399_record_video_delete);
            deleteButton.setBackgroundResource(R.drawable.m4399_ope_shape_r4_gray);
            deleteButton.setTextColor(Color.BLACK);
        }

        // auto click the checkAll button
        if (selectedCount > 0 && selectedCount == videos.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (selectedCount <= 0 || (selectedCount != videos.size() && selectAllBox.isChecked())) {
            selectAllBox.setChecked(false);
        }
    }

    /**
     * The budget is a quarter of the VM's maximum heap in KB, so a 256 MB heap gives 262144 / 4 =
     * 65536 KB.
     */
    static void initThumbnailCache() {
        // Get max available VM
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 4;
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry size in KB, the same unit as the limit; a 480x270 bitmap at 4 bytes per
                // pixel gives 1920 * 270 / 1024 = 506.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Rebuilds both lists from getAllVideos, each kept record unticked. It also resets the shared
     * count, creates a new cache and leaves edit mode.
     */
    private void loadVideos() {
        videos = new ArrayList<VideoRecord>();
        checkedStates = new ArrayList<Boolean>();
        selectedCount = 0;
        for (VideoRecord video : getAllVideos()) {
            if (getContainer().storage.recordExists(video)) {
                videos.add(video);
                checkedStates.add(false);
            }
        }
        initThumbnailCache();
        decodeOptions = new BitmapFactory.Options();
        // A sample size of 4 decodes thumbnails at a quarter of their width and height, one
        // sixteenth of the pixels.
        decodeOptions.inSampleSize = 4;
        editMode = false;
    }

    /**
     * Runs on return to the page. Records whose files are gone are dropped from both lists and
     * from storage, records of another type from both lists, and selectedCount is lowered if they
     * were checked.
     */
    private void refreshVideos() {
        // Stepping both iterators together and removing through them keeps the two lists aligned
        // during the pass.
        Iterator<Boolean> stateIterator = checkedStates.iterator();
        Iterator<VideoRecord> videoIterator = videos.iterator();
        while (stateIterator.hasNext() && videoIterator.hasNext()) {
            Boolean check = stateIterator.next();
            VideoRecord video = videoIterator.next();
            if (!getContainer().storage.recordExists(video)) {
                // remove checked state
                if (check) {
                    --selectedCount;
                }
                stateIterator.remove();
                // remove from storage if video file not exists
                getContainer().storage.removeRecord(video, true);
                videoIterator.remove();
            } else {
                // The type compared is that of the record storage returns for this video's path.
                if (getContainer().storage.findRecord(video.getVideoPath())
                        .getType() != getFilterType()) {
                    // delete videos that type is not corresponding
                    if (check) {
                        --selectedCount;
                    }
                    stateIterator.remove();
                    videoIterator.remove();
                }
            }
        }

        // When nothing is left the edit bar is hidden; otherwise the delete button and select-all
        // box are matched to the reduced count.
        if (videos.size() == 0) {
            setViewVisible(R.id.m4399_record_video_rl_edit, false);
        } else {
            updateDeleteButton();
        }
        setViewVisible(R.id.m4399_record_video_empty_content, videos.size() == 0);
        updateNavButton(videos.size(), R.id.m4399_record_id_nav_tv_edit);
        updateExistingCount();
        adapter.notifyDataSetChanged();
    }

    /**
     * Reserves 48dp below the grid in edit mode and none otherwise, leaving the other margins
     * unchanged.
     */
    private void updateGridMargin() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        int margin = ResUtils.dip2px(editMode ? 48.0F : 0.0F);
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
                margin);
        gridView.setLayoutParams(params);
    }

    @Override
    protected void initViews() {
        setPageType(1);
        ScreenUtils.setFullScreen(getActivity());
        skipNextResume = true;
        loadVideos();
        gridView = (GridView) findView(R.id.m4399_record_video_grid_videos);
        adapter = new ClassListAdapter<VideoRecord>(gridView, videos, getAdapterClass(),
                getItemLayoutId()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The base adapter creates or reuses the row and binds the holder; the indicator
                // is then set from checkedStates.
                convertView = super.getView(position, convertView, parent);
                CheckBox cb = (CheckBox) convertView.findViewById(R.id.m4399_record_video_indicator);
                cb.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // The listener is cleared before setChecked, so restoring a recycled row's state
                // is not counted as a tick and leaves selectedCount as it was.
                cb.setOnCheckedChangeListener(null);
                // Appends a state only when the list is exactly one entry short at this position.
                if (position == checkedStates.size()) {
                    checkedStates.add(false);
                }
                cb.setChecked(checkedStates.get(position));
                // Each listener captures its row's position; a tick adds one to the shared count
                // and an untick subtracts one.
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        checkedStates.set(position, isChecked);
                        if (isChecked) {
                            ++selectedCount;
                        } else {
                            --selectedCount;
                        }
                        updateDeleteButton();
                    }
                });
                return convertView;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap toggles the indicator, whose listener updates checkedStates
                // and the count.
                if (editMode) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.m4399_record_video_indicator);
                    cb.setChecked(!cb.isChecked());
                } else {
                    if (!ActivityUtils.isAlive(getActivity())) {
                        return;
                    }
                    long clickTime = SystemClock.elapsedRealtime();
                    // Taps within 1000 ms of the previous tap are ignored, and lastClickTime moves
                    // even on an ignored tap, so tapping every 500 ms plays only the first.
                    if (clickTime - lastClickTime > 1000) {
                        VideoPlayer.play(getActivity(), videos.get(position).getVideoPath(), getContainer()
                                .storage.ensureVideoDir());
                    }
                    lastClickTime = clickTime;
                }
            }
        });
        deleteButton = (TextView) findView(R.id.m4399_ope_record_video_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With nothing ticked the button does nothing, so the dialog opens only when at
                // least one entry is ticked.
                if (selectedCount > 0) {
                    confirmDelete(adapter);
                }
            }
        });

        selectAllBox = (CheckBox) findView(R.id.m4399_record_video_all_select);
        selectAllBox.setOnClickListener(new View.OnClickListener() {

            boolean checked;
            CheckBox box;

            @Override
            public void onClick(View v) {
                // By the time the click listener runs the box has already toggled, so isChecked
                // returns the new state.
                checked = selectAllBox.isChecked();

                // Only rows on screen are toggled here; their listeners change selectedCount, the
                // lines below then overwrite it with the full total, and the last loop covers rows
                // off screen.
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    box = (CheckBox) gridView.getChildAt(i).findViewById(
                            R.id.m4399_record_video_indicator);
                    box.setChecked(checked);
                }

                if (checked) {
                    // Ticking all sets the count to every entry, e.g. 12 with 12 videos even when
                    // only 6 rows are visible.
                    selectedCount = checkedStates.size();
                } else {
                    selectedCount = 0;
                }
                updateDeleteButton();
                for (int i = 0; i < checkedStates.size(); i++) {
                    checkedStates.set(i, checked);
                }
            }

        });

        setViewVisible(R.id.m4399_record_video_empty_content, videos.size() == 0);
    }

    @Override
    public void onDestroy() {
        // Setting the static cache to null lets VideoItemHolder create it again on its next bind.
        if (thumbnailCache != null) {
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ignore first resume after fragment is created
        if (!skipNextResume) {
            // The refresh is scheduled through the container with an 800 ms delay, not run inline.
            getContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshVideos();
                }
            }, 800);
        }
        skipNextResume = false;
    }

    /**
     * Item holder class
     */
    public abstract Class<? extends ViewHolder<VideoRecord>> getAdapterClass();

    /** Layout file for every video item */
    public abstract int getItemLayoutId();

    /** Type of the records shown in this list */
    public abstract int getFilterType();

    /** Get all videos in source places */
    public abstract VideoRecord[] getAllVideos();

    /**
     * Counts the source records whose files exist. If that is more than the list holds,
     * getAllVideos()[0] is put at the front, one record per call, with an unchecked state at the
     * front of checkedStates.
     */
    void updateExistingCount() {
        existingCount = 0;
        for (VideoRecord video : getAllVideos()) {
            if (getContainer().storage.recordExists(video)) {
                ++existingCount;
            }
        }
        if (existingCount > videos.size()) {
            videos.add(0, getAllVideos()[0]);
            checkedStates.add(0, false);
        }
    }

    RecordManager getContainer() {
        return RecordManager.getInstance();
    }

    /**
     * A size of zero makes the text unclickable, gray and without background. For the edit button,
     * the label reads cancel only when it is enabled and edit mode is on.
     */
    void updateNavButton(int size, int resId) {
        TextView navTv = (TextView) findView(resId);
        boolean disabled = (size == 0);
        navTv.setClickable(!disabled);
        int textColor = ResUtils.color(
                disabled ? R.color.m4399_ope_color_bbbbbb : R.color.m4399_ope_color_333333);
        navTv.setTextColor(textColor);
        Drawable background = disabled ? null :
                ResUtils.getDrawable(R.drawable.m4399_ope_support_ripple_border_radius_grey);
        navTv.setBackground(background);
        if (resId == R.id.m4399_record_id_nav_tv_edit) {
            int textRes = disabled || !editMode ? R.string.m4399_record_video_edit : R.string.m4399_action_cancel;
            navTv.setText(ResUtils.getString(textRes));
        }
    }

    /**
     * Toggles edit mode from the first indicator in the grid: hidden turns edit mode on, while
     * visible or absent turns it off. With withoutChildren true, an empty list returns at once,
     * and turning edit mode on unticks the visible boxes.
     */
    void refreshEditMode(boolean withoutChildren) {
        if (videos.size() <= 0 && withoutChildren) {
            return;
        }

        editMode = gridView.findViewById(R.id.m4399_record_video_indicator) != null
                && gridView.findViewById(R.id.m4399_record_video_indicator).getVisibility() == View.GONE;
        int textRes = editMode ? R.string.m4399_action_cancel : R.string.m4399_record_video_edit;
        setText(R.id.m4399_record_id_nav_tv_edit, ResUtils.getString(textRes));
        // Switch the checkbox surface
        for (int i = 0; i < gridView.getChildCount(); i++) {
            CheckBox box = (CheckBox) gridView.getChildAt(i).findViewById(
                    R.id.m4399_record_video_indicator);
            box.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // These unticks go through the row listeners, lowering selectedCount once for each
            // ticked visible row.
            if (editMode && withoutChildren) {
                box.setChecked(false);
            }
        }

        setViewVisible(R.id.m4399_record_video_rl_edit, editMode);
        // Even when edit mode turned on, an empty list keeps the edit bar hidden.
        if (videos.size() == 0) {
            setViewVisible(R.id.m4399_record_video_rl_edit, false);
        }
        updateGridMargin();
        updateDeleteButton();
    }

    /**
     * Only the positive button changes data; cancel just closes the dialog.
     */
    private void confirmDelete(final ClassListAdapter<VideoRecord> adapter) {
        ConfirmDialog confirmDlg = new ConfirmDialog(getActivity(), new AbsDialog.Builder()
                .title(R.string.m4399_record_video_is_delete_title)
                .negative(R.string.m4399_action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positive(R.string.m4399_record_video_delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One aligned pass removes each ticked entry from both lists and from
                        // storage.
                        Iterator<Boolean> stateIterator = checkedStates.iterator();
                        Iterator<VideoRecord> videoIterator = videos.iterator();
                        while (stateIterator.hasNext() && videoIterator.hasNext()) {
                            Boolean check = stateIterator.next();
                            VideoRecord video = videoIterator.next();
                            if (check) {// remove checked state
                                stateIterator.remove();
                                getContainer().storage.removeRecord(video, true);
                                videoIterator.remove();
                            }
                        }
                        // Every ticked entry was just removed, so no ticks remain.
                        selectedCount = 0;
                        // Runs while the indicators are visible, so it turns edit mode off.
                        refreshEditMode(false);
                        updateNavButton(videos.size(), R.id.m4399_record_id_nav_tv_edit);
                        updateExistingCount();
                        setViewVisible(R.id.m4399_record_video_empty_content,
                                videos.size() == 0);
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }), R.string.m4399_record_video_is_delete_content);
        confirmDlg.show();
    }

}
