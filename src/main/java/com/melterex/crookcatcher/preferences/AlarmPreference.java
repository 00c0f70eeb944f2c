package com.melterex.crookcatcher.preferences;

import androidx.preference.PreferenceManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.ui.VuMeter.VuMeterView;

import checks.DeviceChecks;
import util.SoundLoader;
import util.SoundPrefs;
import files.FileInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Preference whose click opens a dialog listing alarm sounds from SoundLoader plus a trailing "add
 * new" row; onClick must run before addSoundUri, which uses the list and adapter built there.
 */
public class AlarmPreference extends Preference {

    /**
     * Character table read only through prefString; each slice is XORed with its own key, so
     * changing any value or range alters the text decoded from it.
     */
    private static short[] PREF_STRINGS = {7844, 7832, 7834, 7826, 7811, 7839, 7838, 7833, 7824, 7895, 7808, 7826,
            7833, 7811, 7895, 7808, 7813, 7832, 7833, 7824, 5279, 5265, 5261, 5291, 5271, 5249, 5255, 5248, 5275, 5273,
            5291, 5269, 5272, 5269, 5254, 5273, 5291, 5255, 5275, 5249, 5274, 5264, 5255, 2999, 2970, 2948, 2963, 2967,
            2962, 2959, 3030, 2967, 2962, 2962, 2963, 2962, 7119, 7107, 7105, 7042, 7108, 7117, 7134, 7128, 7113, 7115,
            7042, 7119, 7134, 7107, 7107, 7111, 7119, 7117, 7128, 7119, 7108, 7113, 7134};

    private RecyclerView soundList;
    private Fragment hostFragment;
    private SoundAdapter soundAdapter;
    private RecyclerView.ViewHolder selectedHolder;
    private Runnable dismissAction;

    public AlarmPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AlarmPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlarmPreference(Context context) {
        super(context);
    }

    // Decodes a slice of the XOR-masked character table.
    private static String prefString(int start, int end, int key) {
        // The range is half-open: start is included, end is not, so end - start characters are
        // produced and end must not exceed the table length.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (PREF_STRINGS[start + index] ^ key);
        }
        return new String(chars);
    }

    public void addSoundUri(Uri uri) {
        SoundPrefs soundPrefs = new SoundPrefs(getContext());
        // The same slice and key are used again below, so the list is read and written under one
        // name.
        ArrayList<String> uriStringList = soundPrefs.getList(prefString(20, 43, 5364));

        // Duplicate guard: an identical URI string is not stored twice; the user gets a toast and
        // nothing else changes.
        if (uriStringList.contains(uri.toString())) {
            Toast.makeText(getContext(), prefString(43, 56, 3062), Toast.LENGTH_SHORT).show();
            return;
        }

        uriStringList.add(uri.toString());
        soundPrefs.putList(prefString(20, 43, 5364), uriStringList);

        // Holding a persistable read grant lets the stored URI stay playable after a restart; this
        // only succeeds if the picking intent offered a persistable grant, as onAddClicked does.
        getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().grantUriPermission(prefString(56, 79, 7084), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        FileInfo fileInfo = FileInfo.resolve(getContext(), uri);
        String title = fileInfo.getName();
        // The new sound gets type 2, which marks it as user-added (bind shows the delete menu only
        // for type 2). Its id is the item count before adding, which includes the add row.
        soundAdapter.getSounds().add(new SoundLoader.Sound(uri.toString(), title, soundAdapter.getItemCount(), 2));

        // The new entry is selected, and the view scrolls to the last row, which is the add row
        // just after it.
        soundAdapter.setSelectedPosition(soundAdapter.getSounds().size() - 1);
        soundAdapter.notifyDataSetChanged();
        soundList.smoothScrollToPosition(soundAdapter.getItemCount() - 1);
    }

    /** The alarm sound chosen here (its URI), read where it is saved, for the service that plays the alarm. */
    public static String getSelectedSound(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SoundAdapter.adapterString(85, 100, 7415), DeviceChecks.DEFAULT_SOUND);
    }

    public void reopenDialog() {
        onClick();
    }

    public void setHostFragment(Fragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    public void setDismissAction(Runnable dismissAction) {
        this.dismissAction = dismissAction;
    }

    /**
     * Sounds are reloaded from SoundLoader and a fresh list and adapter are built on each open, so
     * edits made while the dialog was closed are picked up.
     */
    @Override
    protected void onClick() {
        List<SoundLoader.Sound> sounds;

        try {
            sounds = SoundLoader.loadSounds(getContext());
        } catch (IOException e) {
            e.printStackTrace();
            sounds = null;
        }

        // If loading fails with IOException or returns null, a toast is shown and no dialog opens.
        if (sounds == null) {
            Toast.makeText(getContext(), prefString(0, 20, 7927), Toast.LENGTH_SHORT).show();
            return;
        }

        soundList = new RecyclerView(getContext());
        soundList.setHasFixedSize(true);
        soundList.setLayoutManager(new LinearLayoutManager(getContext()));
        soundAdapter = new SoundAdapter(getContext(), sounds);
        soundAdapter.setHasStableIds(true);
        // The stored selection is restored before attaching the adapter, so the first bind already
        // shows the tick and the scroll target is right. If nothing matches, the position stays
        // -1.
        soundAdapter.restoreSelection();
        soundList.setAdapter(soundAdapter);
        soundList.scrollToPosition(soundAdapter.getSelectedPosition());

        new MaterialAlertDialogBuilder(getContext())
                .setTitle(getTitle())
                .setView(soundList)
                .setPositiveButton(R.string.action_ok, (dialogInterface, which) -> onSoundChosen(dialogInterface, which))
                .setOnDismissListener(dialog -> onDialogDismissed(dialog))
                .show();

    }

    /**
     * Runs on every dismissal, including after OK, so playback never outlives the dialog.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        soundAdapter.stopPlayback();
        notifyDismiss();
    }

    private void onSoundChosen(DialogInterface dialogInterface, int which) {
        // With no selection, OK only shows a toast; the dialog still closes because the button
        // dismisses it.
        if (soundAdapter.getCurrentPosition() == -1) {
            Toast.makeText(getContext(), R.string.please_select_a_sound, Toast.LENGTH_SHORT).show();
            return;
        }

        soundAdapter.saveSelection();

    }

    private void notifyDismiss() {
        // Posted instead of run directly, so dismissAction runs after the dismiss callback
        // returns.
        if (dismissAction != null) new Handler().post(dismissAction);
    }

    /**
     * One row per sound plus a final "add new" row at index sounds.size(). That row's id and view
     * type are both 1000001, which must not clash with a sound id.
     */
    public class SoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static short[] ADAPTER_STRINGS = {3764, 3768, 3770, 3833, 3775, 3766, 3749, 3747, 3762, 3760, 3833,
                3764, 3749, 3768, 3768, 3772, 3764, 3766, 3747, 3764, 3775, 3762, 3749, 3720, 3751, 3749, 3762, 3761,
                3762, 3749, 3762, 3769, 3764, 3762, 3748, 455, 457, 469, 499, 479, 451, 473, 450, 456, 499, 461, 448,
                461, 478, 449, 17, 29, 31, 92, 26, 19, 0, 6, 23, 21, 92, 17, 0, 29, 29, 25, 17, 19, 6, 17, 26, 23, 0,
                45, 2, 0, 23, 20, 23, 0, 23, 28, 17, 23, 1, 7324, 7314, 7310, 7336, 7300, 7320, 7298, 7321, 7315, 7336,
                7318, 7323, 7318, 7301, 7322, 9200, 9177, 9177, 9154, 9171, 9156, 9110, 9173, 9178, 9183, 9173, 9181,
                9171, 9170, 5558, 5546, 5552, 5547, 5537, 5558, 5610};

        int playCount;
        int maxPlays;
        private boolean playing, released;
        private List<SoundLoader.Sound> sounds;
        private int selectedPosition = -1;
        private MediaPlayer player;
        private Context context;
        private AdapterView.OnItemClickListener itemClickListener;


        SoundAdapter(Context context, List<SoundLoader.Sound> sounds) {
            this.playing = false;
            this.released = false;
            this.playCount = 0;
            this.maxPlays = 1;
            this.context = context;
            this.sounds = sounds;
        }

        // Decodes a slice of the XOR-masked character table.
        private static String adapterString(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (ADAPTER_STRINGS[start + index] ^ key);
            }
            return new String(chars);
        }

        void setCheckVisible(ImageView checkIcon, boolean visible) {

            ((FrameLayout) checkIcon.getParent().getParent().getParent()).setBackgroundColor(visible ? 0x10FFFFFF : 0x00000000);
            checkIcon.setVisibility(visible ? View.VISIBLE : View.GONE);

        }

        @Override
        public int getItemCount() {
            // The extra item is the add row, so this is never 0, even with no sounds.
            return sounds.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            return position == sounds.size() ? 1000001 : sounds.get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            return position == sounds.size() ? 1000001 : super.getItemViewType(position);
        }

        public int getCurrentPosition() {
            return selectedPosition;
        }

        boolean isPlaying() {
            return playing;
        }

        int getSelectedPosition() {
            return selectedPosition;
        }

        List<SoundLoader.Sound> getSounds() {
            return sounds;
        }

        void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            try {
                if (holder instanceof SoundViewHolder) {
                    ((SoundViewHolder) holder).bind(holder, i);
                } else if (holder instanceof AddItemViewHolder) {
                    ((AddItemViewHolder) holder).bindDivider(holder, i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v;

            if (viewType == 1000001) {
                v = inflater.inflate(R.layout.item_single_check, viewGroup, false);
                return new AddItemViewHolder(v, this, 1000001);
            }

            v = inflater.inflate(R.layout.item_single_check, viewGroup, false);
            return new SoundViewHolder(v, this);
        }

        void onItemClicked(SoundViewHolder holder, boolean wasSelected) {

            // A SoundViewHolder is never created with type 1000001 (see onCreateViewHolder), so
            // this branch only guards the case.
            if (holder.getItemViewType() == 1000001) {
                Toast.makeText(getContext(), adapterString(100, 114, 9142), Toast.LENGTH_SHORT).show();
                return;
            }


            setCheckVisible(holder.getCheckIcon(), holder.getAdapterPosition() == selectedPosition);

            if (itemClickListener != null) {
                itemClickListener.onItemClick(null, holder.itemView, holder.getAdapterPosition(), holder.getItemId());
            }

            // Tapping the row that was already selected while it plays toggles playback off; any
            // other tap plays the newly selected sound.
            if (wasSelected && playing) {
                stopPlayback();
            } else {
                holder.getVuMeter().setVisibility(View.VISIBLE);
                // Indexes by selectedPosition, which onClick has just set to this row's position.
                SoundLoader.Sound sound = sounds.get(selectedPosition);
                playSound(sound);
                selectedHolder = holder;
            }
        }

        void stopPlayback() {
            // Resetting playCount lets the next sound repeat from scratch.
            playCount = 0;

            if (selectedHolder != null) {
                ((SoundViewHolder) selectedHolder).getVuMeter().setVisibility(View.GONE);
                selectedHolder = null;
            }

            // The released flag keeps reset and release from running twice on the same
            // MediaPlayer. stop is only called while playing, to avoid stopping a player that
            // never started.
            if (player != null) {
                if (playing) {
                    player.stop();
                }
                if (!released) {
                    player.reset();
                    player.release();
                    released = true;
                }
            }

            playing = false;
        }


        /**
         * Any previous player is torn down and a new one built for each sound.
         */
        void playSound(SoundLoader.Sound sound) {

            if (playing) {
                stopPlayback();
            }

            if (player != null && !released) {
                player.reset();
                player.release();
                released = true;
            }

            player = new MediaPlayer();
            released = false;

            try {
                // Type 1 sounds are bundled assets opened by path (decoded prefix plus the sound
                // URI); all others are content URIs.
                if (sound.getType() == 1)
                {
                    AssetFileDescriptor assetDescriptor = context.getAssets().openFd(adapterString(114, 121, 5573) + sound.getUri());
                    player.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(), assetDescriptor.getLength());
                    // The descriptor is closed after setDataSource and before prepare.
                    assetDescriptor.close();
                } else
                {
                    player.setDataSource(getContext(), Uri.parse(sound.getUri()));
                }

                // Completion goes through onPlayCompleted, which replays up to maxPlays times
                // before stopping.
                player.setOnCompletionListener(mp -> onPlayCompleted(mp));
                player.prepare();
                player.start();
                // If prepare or start throws, playing stays false; the player is kept, but
                // released is false so the next teardown still frees it.
                playing = true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        }

        private void persistSelection() {
            // Nothing is written while no row is selected (-1).
            if (selectedPosition != -1) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                preferences
                        .edit()
                        .putString(adapterString(35, 50, 428), sounds.get(selectedPosition).getUri())
                        .apply();

                // Tells the preference to rebind, so its display can reflect the new choice.
                notifyChanged();
            }
        }

        private void loadSelection() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // With no stored value, DeviceChecks.DEFAULT_SOUND is the default. The loop keeps the
            // last match, so if the same URI appears twice the later index wins.
            String uri = preferences.getString(adapterString(85, 100, 7415), DeviceChecks.DEFAULT_SOUND);
            if (uri != null) {
                for (int i = 0; i < sounds.size(); i++) {
                    if (sounds.get(i).getUri().equals(uri))
                        selectedPosition = i;
                }
            }
        }

        void saveSelection() {
            persistSelection();
        }

        void restoreSelection() {
            loadSelection();
        }

        private void onPlayCompleted(MediaPlayer mp) {
            // With maxPlays 1, a sound plays twice in total: once, then one replay, then
            // stopPlayback.
            if (playCount < maxPlays) {
                playCount++;
                mp.seekTo(0);
                mp.start();
            } else {
                stopPlayback();
            }
        }



        /**
         * The trailing "add new" row; tapping it opens a system content picker.
         */
        class AddItemViewHolder extends RecyclerView.ViewHolder {

            private static short[] ADD_ITEM_STRINGS = {17, 30, 20, 2, 31, 25, 20, 94, 25, 30, 4, 21, 30, 4, 94, 17, 19,
                    4, 25, 31, 30, 94, 63, 32, 53, 62, 47, 52, 63, 51, 37, 61, 53, 62, 36, 6232, 6220, 6237, 6224, 6230,
                    6166, 6228, 6217, 6236, 6238};

            private SoundAdapter adapter;
            private TextView label;

            AddItemViewHolder(View v, SoundAdapter adapter, int viewType) {
                super(v);

                this.adapter = adapter;

                label = v.findViewById(R.id.text);
                label.setText(R.string.action_add_new);

                Drawable addIcon = getContext().getResources().getDrawable(R.drawable.ic_add_white, getContext().getTheme());
                label.setCompoundDrawablesWithIntrinsicBounds(addIcon, null, null, null);

                v.setOnClickListener(view -> onAddClicked(view));
            }

            // Decodes a slice of the XOR-masked character table.
            private static String addItemString(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (ADD_ITEM_STRINGS[start + index] ^ key);
                }
                return new String(chars);
            }

            private void onAddClicked(View view) {

                if (isPlaying()) stopPlayback();

                Intent intent = new Intent();
                intent.setAction(addItemString(0, 35, 112));
                intent.setType(addItemString(35, 45, 6201));
                // The persistable grant flag is needed so addSoundUri can later call
                // takePersistableUriPermission.
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Request code 1006 identifies this picker result to the host fragment, so
                // hostFragment must be set before the dialog is used.
                hostFragment.startActivityForResult(Intent.createChooser(intent, getContext().getString(R.string.select_your_sound)), 1006);
            }

            void bindDivider(RecyclerView.ViewHolder holder, int i) {

                // The divider shows above the add row when the last sound is not user-added. This
                // throws when sounds is empty, and onBindViewHolder catches and logs it.
                if (sounds.get(sounds.size() - 1).getType() != 2) {
                    itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
            }

        }

        class SoundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private static short[] SOUND_ITEM_STRINGS = {6161, 6175, 6147, 6181, 6169, 6159, 6153, 6158, 6165, 6167,
                    6181, 6171, 6166, 6171, 6152, 6167, 6181, 6153, 6165, 6159, 6164, 6174, 6153};

            private ImageView checkIcon;
            private ImageButton menuButton;
            private View divider;
            private VuMeterView vuMeter;
            private TextView titleView;
            private SoundAdapter adapter;

            SoundViewHolder(View itemView, SoundAdapter adapter) {
                super(itemView);

                this.adapter = adapter;
                this.titleView = itemView.findViewById(R.id.text);
                itemView.setOnClickListener(this);
                this.checkIcon = itemView.findViewById(R.id.ic_tick);
                this.menuButton = itemView.findViewById(R.id.btnMenu);
                this.divider = itemView.findViewById(R.id.divider);
                this.vuMeter = itemView.findViewById(R.id.vuMeter);
            }

            // Decodes a slice of the XOR-masked character table.
            private static String soundItemString(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (SOUND_ITEM_STRINGS[start + index] ^ key);
                }
                return new String(chars);
            }

            ImageView getCheckIcon() {
                return checkIcon;
            }

            VuMeterView getVuMeter() {
                return vuMeter;
            }


            void bind(RecyclerView.ViewHolder holder, int i) {

                SoundViewHolder vh = (SoundViewHolder) holder;

                SoundLoader.Sound sound = sounds.get(i);

                adapter.setCheckVisible(vh.getCheckIcon(), i == adapter.getSelectedPosition());

                if (i == adapter.getSelectedPosition() && adapter.isPlaying()) {
                    vh.getVuMeter().setVisibility(View.VISIBLE);
                } else {
                    vh.getVuMeter().setVisibility(View.GONE);
                }

                vh.titleView.setText(sound.getTitle());

                // The divider marks the first user-added row. This reads i - 1, so a type 2 sound
                // at index 0 throws, which onBindViewHolder catches.
                if (sounds.get(i).getType() == 2) {
                    if (sounds.get(i - 1).getType() != 2) {
                        divider.setVisibility(View.VISIBLE);
                    } else {
                        divider.setVisibility(View.INVISIBLE);
                    }
                    menuButton.setVisibility(View.VISIBLE);
                    // The position is captured at bind time; notifyDataSetChanged after a delete
                    // rebinds, so the indexes are refreshed.
                    menuButton.setOnClickListener(view -> showMenu(sound, i, view));
                } else {
                    menuButton.setVisibility(View.GONE);
                    divider.setVisibility(View.INVISIBLE);
                }
            }

            private void showMenu(SoundLoader.Sound sound, int i, View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), v);
                popupMenu.setOnMenuItemClickListener(item -> onMenuItem(sound, i, item));
                popupMenu.inflate(R.menu.alarm_sounds_menu);
                popupMenu.show();
            }

            private boolean onMenuItem(SoundLoader.Sound sound, int i, MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_delete) {
                    deleteSound(sound, i);
                    return true;
                } else
                    return false;
            }

            void deleteSound(SoundLoader.Sound sound, int i) {
                SoundPrefs soundPrefs = new SoundPrefs(getContext());
                ArrayList<String> uriStringList = soundPrefs.getList(soundItemString(0, 23, 6266));
                // The URI is removed from the stored list before the in-memory list changes; both
                // use the same decoded name as addSoundUri.
                uriStringList.remove(sound.getUri());
                soundPrefs.putList(soundItemString(0, 23, 6266), uriStringList);

                sounds.remove(i);
                notifyDataSetChanged();

                // Deleting the selected row moves the selection to the row above; at index 0 this
                // becomes -1, meaning no selection. Deleting a row above the selection shifts
                // selectedPosition up with its sound.
                if (i == selectedPosition) {
                    selectedPosition = i - 1;
                    if (isPlaying()) {
                        stopPlayback();
                    }
                } else if (i < selectedPosition) {
                    selectedPosition--;
                }
            }

            @Override
            public void onClick(View view) {
                // wasSelected must be read before the position is overwritten, because
                // onItemClicked uses it to tell a re-tap from a new choice.
                boolean wasSelected = adapter.getSelectedPosition() == getAdapterPosition();

                adapter.setSelectedPosition(getAdapterPosition());
                notifyDataSetChanged();

                adapter.onItemClicked(this, wasSelected);
            }
        }
    }
}
