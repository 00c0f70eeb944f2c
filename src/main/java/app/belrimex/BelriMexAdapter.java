package app.belrimex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.ErrorReporter;
import com.melterex.crookcatcher.utilities.ImageShareUtils;

import checks.DeviceChecks;

import java.io.File;
import java.util.List;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

public class BelriMexAdapter extends RecyclerView.Adapter {

    private List items;
    private Context context;
    AttachListener attachListener;
    private Fragment fragment;

    public String getItem(int position) {
        // This throws ClassCastException if the list holds something other than a String.
        return (String) items.get(position);
    }

    public interface AttachListener {
        void onViewAttached(ViewHolder holder);
    }

    public BelriMexAdapter(Fragment fragment, Context context, List items) {
        this.fragment = fragment;
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final MaterialCardView imageCard;
        private final ImageView watermark;
        private String path;
        private final PlayerView playerView;
        private final View playerContainer;
        private final View audioPlaceholder;
        private final View videoPlaceholder;
        private ExoPlayer player;
        private TextView frameCounter;
        private Handler handler;
        private Player.Listener playerListener;
        private Fragment hostFragment;
        private View rootView;
        private ExtendedFloatingActionButton muteButton;

        public ViewHolder(View itemView, Fragment fragment) {
            super(itemView);
            this.rootView = itemView;
            imageView = itemView.findViewById(R.id.crooks_detail_image);
            imageCard = itemView.findViewById(R.id.imageViewCard);
            watermark = itemView.findViewById(R.id.watermarkView);
            playerView = itemView.findViewById(R.id.player_view);
            playerContainer = itemView.findViewById(R.id.player_view_container);
            audioPlaceholder = itemView.findViewById(R.id.audio_placeholder);
            videoPlaceholder = itemView.findViewById(R.id.video_placeholder);
            frameCounter = itemView.findViewById(R.id.tv_exo_frame_count);
            handler = new Handler();
            this.hostFragment = fragment;
        }

        long lastFrameTime = -1;

        private void updateFrameCounter() {
            try {
                // The divisor is 1000f over the video frame rate, truncated to a long. For 30 fps that
                // gives 1000/30 = 33.3, stored as 33. If the rate is above 1000 the result is 0, and the
                // division below throws; the empty catch then swallows it and the counter is left
                // unchanged.
                long fps = (long) (1000f / player.getVideoFormat().frameRate);

                frameCounter.setText(player.getCurrentPosition() / fps + "/" + player.getDuration() / fps);
                lastFrameTime = System.currentTimeMillis();

                if (frameCounter.getAlpha() == 0) {
                    frameCounter.animate().alpha(1f);
                }

                // This fires 1002 ms later. hideFrameCounter only fades the counter if more than
                // 1000 ms have passed since the last update, so a newer step keeps it visible. The
                // extra 2 ms keeps a lone update just past that threshold. This uses a fresh
                // Handler, so detachPlayer does not cancel it.
                new Handler().postDelayed(this::hideFrameCounter, 1002);

            } catch (Exception e) {
            }
        }

        private void showFrameNavNotice() {
            // The same preferences file name is used by every read and write in this holder.
            SharedPreferences prefs = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);

            if (!prefs.getBoolean("frame_nav_notice_shown", false)) {
                Snackbar.make(context, hostFragment.getView(),
                        context.getString(R.string.this_navigates_frame_by_frame),
                        Snackbar.LENGTH_LONG).show();
                prefs.edit().putBoolean("frame_nav_notice_shown", true).apply();
            }
        }

        private void onUnmuteClicked(ExoPlayer player, ExtendedFloatingActionButton unmuteButton, View v) {
            player.setVolume(1f);
            unmuteButton.animate().alpha(0f).setDuration(250).withEndAction(() -> {
                unmuteButton.setVisibility(View.GONE);
            });
            // These are two separate edits, each applied on its own.
            context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).edit().putBoolean("unmuted", true).apply();
            context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).edit().putBoolean("btn_mute_shrunk_forever", true).apply();
            muteButton.setVisibility(View.VISIBLE);
        }

        private void shrinkUnmuteButton(ExtendedFloatingActionButton unmuteButton) {
            unmuteButton.shrink();
            context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).edit().putBoolean("btn_mute_shrunk", true).apply();
        }

        private void toggleMute(ExoPlayer player, View v) {
            if (player.getVolume() == 0) {
                player.setVolume(1f);
                context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).edit().putBoolean("unmuted", true).apply();
                muteButton.setIcon(context.getDrawable(R.drawable.volume_up_24px));
            } else {
                player.setVolume(0f);
                context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).edit().putBoolean("unmuted", false).apply();
                muteButton.setIcon(context.getDrawable(R.drawable.volume_off_24px));
            }
        }

        private void seekForward(long frameTimeMs, View v) {
            if (player.isPlaying()) {
                player.pause();
            }

            player.seekTo(player.getCurrentPosition() + frameTimeMs);

            playerView.showController();

            showFrameNavNotice();
            updateFrameCounter();
        }

        private void seekBackward(long frameTimeMs, View v) {
            if (player.isPlaying()) {
                player.pause();
            }

            player.seekTo(player.getCurrentPosition() - frameTimeMs);

            playerView.showController();

            showFrameNavNotice();
            updateFrameCounter();
        }

        private void setupFrameStep() {
            try {
                if (player != null && player.getVideoFormat() != null) {
                    // The step size is worked out once here and captured by both click lambdas.
                    // Later changes to the frame rate are not picked up until setupFrameStep runs
                    // again.
                    long fps = (long) (1000f / player.getVideoFormat().frameRate);

                    playerView.findViewById(R.id.exo_next_frame).setOnClickListener(v -> seekForward(fps, v));
                    playerView.findViewById(R.id.exo_prev_frame).setOnClickListener(v -> seekBackward(fps, v));

                    playerView.findViewById(R.id.exo_next_frame).setVisibility(View.VISIBLE);
                    playerView.findViewById(R.id.exo_prev_frame).setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.INSTANCE.logException("Failed to get frame rate", e);

                playerView.findViewById(R.id.exo_next_frame).setVisibility(View.GONE);
                playerView.findViewById(R.id.exo_prev_frame).setVisibility(View.GONE);
            }
        }

        private void shareScreenshot(View v) {
            if (player == null) {
                return;
            }

            if (player.isPlaying()) {
                player.pause();
            }

            Bitmap currentFrame = getCurrentFrame();

            if (currentFrame != null) {
                ImageShareUtils util = new ImageShareUtils();
                // The share name is the file date string, an underscore, and the value from
                // player.getCurrentPosition().
                util.saveAndShareBitmap(context, currentFrame, ImageShareUtils.getFileDateString(path) + "_" + player.getCurrentPosition());
                ErrorReporter.INSTANCE.logEvent(context, "crooks_details_took_screenshot");
            }
        }

        private void hideFrameCounter() {
            // The counter is hidden only when no update has happened in the last 1000 ms. Each
            // earlier delayed call that lands within that window does nothing.
            if (System.currentTimeMillis() - lastFrameTime > 1000) {
                frameCounter.animate().alpha(0f);
            }
        }

        private void hideFrameButtons() {
            playerView.findViewById(R.id.exo_next_frame).setVisibility(View.GONE);
            playerView.findViewById(R.id.exo_prev_frame).setVisibility(View.GONE);

            if(AppUtils.isJpegFile(path)) {
                return;
            }

            // This is posted on the holder's handler, so detachPlayer's removeCallbacksAndMessages
            // cancels it if the view leaves within 2000 ms.
            handler.postDelayed(this::setupFrameStep, 2000);
        }

        private void updateSeekButtons() {
            playerView.findViewById(R.id.exo_rew_with_amount).setVisibility(AppUtils.isJpegFile(path) ? View.VISIBLE : View.GONE);
            playerView.findViewById(R.id.exo_ffwd_with_amount).setVisibility(AppUtils.isJpegFile(path) ? View.VISIBLE : View.GONE);
        }

        private void configureControls() {
            playerView.setControllerAnimationEnabled(false);

            updateSeekButtons();

            playerView.setControllerAutoShow(AppUtils.isJpegFile(path));

            playerView.setControllerHideOnTouch(!AppUtils.isJpegFile(path));

            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

            // JPEG entries keep the controller up for 100000 ms, other entries for 3000 ms.
            playerView.setControllerShowTimeoutMs(AppUtils.isJpegFile(path) ? 100000 : 3000);

            if (AppUtils.isJpegFile(path)) {
                playerView.setShutterBackgroundColor(AppUtils.resolveThemeAttribute(context, R.attr.colorPrimary));
            }

            playerView.findViewById(R.id.btn_share_screenshot).setVisibility(AppUtils.isMp4File(path) ? View.VISIBLE : View.GONE);
            playerView.findViewById(R.id.btn_share_screenshot).setOnClickListener(this::shareScreenshot);

            playerView.findViewById(R.id.audio_recording_label).setVisibility(AppUtils.isJpegFile(path) ? View.VISIBLE : View.GONE);

            muteButton = playerView.findViewById(R.id.btn_mute_player);
        }

        public Bitmap getCurrentFrame() {
            // The cast throws ClassCastException if the surface view is not a TextureView.
            // getBitmap may return null, and shareScreenshot checks for that.
            return ((TextureView) playerView.getVideoSurfaceView()).getBitmap();
        }

        public void attachPlayer(ExoPlayer player) {
            if (AppUtils.isVideoFile(this.path)) {
                return;
            }

            this.player = player;

            playerView.setPlayer(player);

            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

            playerContainer.setVisibility(View.VISIBLE);
            // The container is laid out but almost transparent. The listener below fades it to
            // full alpha over 250 ms only once playback reports that it is playing.
            playerContainer.setAlpha(0.01f);

            player.setMediaItem(MediaItem.fromUri(Uri.parse("file://" + this.path)));
            player.prepare();

            player.setRepeatMode(Player.REPEAT_MODE_ONE);

            player.setPlayWhenReady(true);

            long startTime = System.currentTimeMillis();

            player.addListener(playerListener = new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    Player.Listener.super.onIsPlayingChanged(isPlaying);
                    if (isPlaying) {
                        playerContainer.animate().alpha(1f).setDuration(250);
                        Log.i("BelriMexAdapterJava", "onIsPlayingChanged: started playing after: " + (System.currentTimeMillis() - startTime) + "ms");
                    }
                }
            });

            boolean unmuted = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).getBoolean("unmuted", false);
            boolean btn_mute_shrunk = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).getBoolean("btn_mute_shrunk", false);
            boolean btn_mute_shrunk_forever = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).getBoolean("btn_mute_shrunk_forever", false);

            if (unmuted) {
                rootView.findViewById(R.id.btn_unmute).setVisibility(View.GONE);
            } else {
                player.setVolume(0);

                ExtendedFloatingActionButton unmuteButton = rootView.findViewById(R.id.btn_unmute);
                unmuteButton.setVisibility(View.VISIBLE);
                unmuteButton.setAlpha(0f);
                unmuteButton.animate().alpha(0.75f).setDuration(350);

                unmuteButton.setOnClickListener(v -> onUnmuteClicked(player, unmuteButton, v));

                // If either flag is set, the unmute button starts collapsed. Otherwise it
                // collapses after 5000 ms, and shrinkUnmuteButton then records btn_mute_shrunk so
                // later attaches start collapsed.
                if (btn_mute_shrunk || btn_mute_shrunk_forever) {
                    unmuteButton.setExtended(false);
                } else {
                    handler.postDelayed(() -> shrinkUnmuteButton(unmuteButton), 5000);
                }
            }

            // muteButton is assigned in configureControls, which bind calls. bind must therefore
            // run before attachPlayer, or this dereferences null.
            muteButton.setVisibility(unmuted ? View.VISIBLE : View.GONE);
            muteButton.setOnClickListener(v -> toggleMute(player, v));

            hideFrameButtons();

            Log.i("BelriMexAdapterJava", "Exo player attached for " + AppUtils.getBaseName(path));
        }

        public void bind(String path) {
            this.path = path;

            playerContainer.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            if (AppUtils.isJpegFile(path)) {
                audioPlaceholder.setVisibility(View.VISIBLE);
            } else {
                boolean blurImages = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).getBoolean("key_blur_images", false);

                File f = new File(path);
                long modified = f.lastModified();

                Glide.with(context)
                        .asBitmap()
                        .load("file://" + path + "?t=" + modified)
                        .placeholder(R.color.cardview_dark_background)
                        .error(R.color.material_red_500)
                        .centerCrop()
                        .apply(new RequestOptions()
                                .frame(0)
                        )
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition transition) {
                                applyBitmap(resource, transition);
                            }

                            @Override
                            public void onLoadCleared(android.graphics.drawable.Drawable errorDrawable) {
                                imageView.setImageDrawable(errorDrawable);
                            }

                            public void applyBitmap(android.graphics.Bitmap bitmap, Transition transition) {
                                // Blurring is applied only when the preference is on and the API
                                // level is S or higher. Otherwise the plain bitmap is shown.
                                if (blurImages && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    AppUtils.setBlurredImage(imageView, bitmap, 40f);
                                } else {
                                    imageView.setImageBitmap(bitmap);
                                }

                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        });

                audioPlaceholder.setVisibility(View.GONE);

                videoPlaceholder.setVisibility(AppUtils.isMp4File(path) ? View.VISIBLE : View.GONE);
            }

            boolean showWatermark = AppUtils.isVideoFile(path) && DeviceChecks.shouldAddWatermark(context);
            watermark.setVisibility(showWatermark ? View.VISIBLE : View.GONE);

            configureControls();
        }

        public void detachPlayer() {
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }

                if (playerListener != null) {
                    player.removeListener(playerListener);
                }

                player = null;
                // player is already null here, so the view is cleared only after the listener has
                // been removed from the old instance.
                playerView.setPlayer(player);
            }

            playerContainer.setVisibility(View.GONE);

            // This drops pending shrinkUnmuteButton and setupFrameStep callbacks so they do not
            // act on a holder that has been rebound.
            handler.removeCallbacksAndMessages(null);

            Log.i("BelriMexAdapterJava", "Exo player detached for " + AppUtils.getBaseName(path));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.belrimex_recycler_item, parent, false);
        return new ViewHolder(view, fragment);
    }

    public void bindHolder(ViewHolder holder, int position) {
        String path = (String) items.get(position);
        holder.bind(path);

        Log.i("BelriMexAdapterJava", "onBindViewHolder: " + AppUtils.getBaseName(path));
    }

    public void attachHolder(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if (attachListener != null) {
            attachListener.onViewAttached(holder);
        }
    }

    public void detachHolder(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // The player is released on every detach, so a recycled holder never keeps one.
        holder.detachPlayer();
    }

    public void setAttachListener(AttachListener listener) {
        this.attachListener = listener;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((ViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((ViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }
}
