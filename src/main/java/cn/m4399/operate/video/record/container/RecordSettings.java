/*
 * Stores two recording preferences in Prefs and shows a dialog for changing them. The first is the
 * clip duration in seconds, 30 by default. The second is a voice switch kept per logged-in user,
 * on by default. The dialog offers four durations and writes a tapped one at once, preselecting
 * the stored value. Tapping the voice button flips the stored flag and redraws the button from the
 * value read back.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.ClassListAdapter;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ViewHolder;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;

public class RecordSettings {
    /**
     * The key is built on each use from the uid of the user logged in at that time.
     */
    private static String voiceSwitchKey() {
        return "key_voice_switch_" + SdkProvider.getInstance().user().uid;
    }

    /**
     * Seconds, not milliseconds. VideoStorage multiplies this by 1000 when it builds a clip's
     * duration, so 60 becomes 60000 ms.
     */
    public static int getSelectedDuration() {
        return Prefs.getInt("key_select_duration_item", 30);
    }

    /**
     * A user who never toggled gets true. Because the key carries the uid, the answer follows
     * whichever user is logged in at the moment of the call.
     */
    public static boolean isVoiceSwitchOn() {
        return Prefs.getBoolean(voiceSwitchKey(), true);
    }

    static void showSettings(Activity context) {
        new SettingsDialog(context, new AbsDialog.Builder()).show();
    }

    /**
     * Renders one grid cell by putting the boxed seconds value into a format string.
     */
    private static class DurationHolder extends ViewHolder<Integer> {
        TextView durationView;

        @Override
        protected void findViews(View convertView) {
            durationView = (TextView) convertView.findViewById(R.id.m4399_item_view_container);
        }

        @Override
        protected void bind(int position, Integer data) {
            durationView.setText(
                    ResUtils.format(R.string.m4399_record_setting_duration_item, data));
        }
    }

    private static class SettingsDialog extends AbsDialog {
        public SettingsDialog(Context context, Builder builder) {
            super(context, builder.layout(R.layout.m4399_record_set_main_dialog)
                    .width(R.dimen.m4399_dialog_width_medium));
            // The cast requires an Activity; showSettings only ever passes one.
            setOwnerActivity((Activity) context);
        }

        /**
         * With false this only reads the flag. With true it reads, inverts and writes, then reads
         * back. For example, stored true becomes false, the method returns false, and the caller
         * shows the off drawable.
         */
        private boolean toggleVoiceSwitch(boolean toggle) {
            if (toggle) {
                Prefs.putBoolean(voiceSwitchKey(), !Prefs.getBoolean(voiceSwitchKey(), true));
            }

            return isVoiceSwitchOn();
        }

        @Override
        protected void initWindow() {
            resize();
        }

        @Override
        protected void initView() {
            // Grid positions index this list, so the click listener maps position 2 to 120
            // seconds.
            final List<Integer> durations = new ArrayList<>();
            durations.add(30);
            durations.add(60);
            durations.add(120);
            durations.add(180);

            final GridView gridView = (GridView) findViewById(R.id.m4399_record_setting_durations);
            final ClassListAdapter<Integer> adapter = new ClassListAdapter<>(
                    gridView, durations, DurationHolder.class, R.layout.m4399_record_set_duration_item);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Just select the duration.
                    adapter.select(position);
                    // Save the selected duration.
                    Prefs.putInt("key_select_duration_item", durations.get(position));
                }
            });

            // Marks the cell matching the stored duration when the dialog opens.
            adapter.selectWhere(new Predicate<Integer>() {
                @Override
                public boolean test(Integer item) {
                    // The item is unboxed before ==, so this compares numeric values, not Integer
                    // identity.
                    return item == getSelectedDuration();
                }
            });

            bindClick(R.id.m4399_id_record_setting_quit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            bindClick(R.id.m4399_record_id_micro_switch, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.m4399_record_id_micro_switch).setBackgroundResource(
                            toggleVoiceSwitch(true)
                                    ? R.drawable.m4399_record_set_voice_switch_on
                                    : R.drawable.m4399_record_sett_voice_switch_off);
                }
            });
            // Initial state only. Passing false reads the flag without flipping it, so opening the
            // dialog never changes the setting.
            findViewById(R.id.m4399_record_id_micro_switch).setBackgroundResource(
                    toggleVoiceSwitch(false)
                            ? R.drawable.m4399_record_set_voice_switch_on
                            : R.drawable.m4399_record_sett_voice_switch_off);
        }
    }
}
