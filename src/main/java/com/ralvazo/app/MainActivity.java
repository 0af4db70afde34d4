/*
 * Builds a single-activity radio player whose whole interface is made in code, with three pages
 * chosen from a bottom tab bar; each tab click or recreation rebuilds the scrolling content
 * through render. While started, the activity holds a MediaController connected to RadioService.
 * It refreshes from that controller's events and from a one-second tick, updating the title, the
 * play button, the status line and the sleep countdown. Artwork URIs from the player's metadata
 * are downloaded on one background thread, downsampled, and shown only if they are still the
 * latest request. One shared animator phase drives the pulsing play button and the moving bars,
 * and it runs only while the listen page is visible and audio is playing.
 */
package com.ralvazo.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * These colours are reused across drawables, text and the custom views; BG is also the colour
     * of the glyph drawn on top of the gold play disc.
     */
    private final int GOLD = Color.rgb(212, 175, 55);
    private final int MUTED = Color.rgb(192, 192, 192);
    private final int BG = Color.rgb(27, 38, 59);
    private final int INK = Color.WHITE;
    /**
     * render empties and refills content and nav on every page change; root, header and the scroll
     * container are built once in onCreate.
     */
    private LinearLayout root, content, nav;
    /**
     * These exist only on the listen page. render sets them to null first, and refresh treats a
     * non-null play as proof that title, artist, status and timer were built with it.
     */
    private TextView title, artist, status, timer;
    private ImageView artwork;
    /**
     * Holds the last decoded artwork so a return to the listen page can show it again without a
     * new download; updateArtwork clears it whenever the requested URI changes.
     */
    private Bitmap artworkBitmap;
    private PlayerControl play;
    private PlaybackBars bars;
    private TextView liveBadge;
    /**
     * Its value runs from 0 to 1 and is copied into motionPhase on every frame, which
     * PlayerControl and PlaybackBars both read, so the two views pulse in step.
     */
    private final ValueAnimator motion = ValueAnimator.ofFloat(0f, 1f);
    private float motionPhase;
    /**
     * Non-null only between a successful connection started in onStart and the next onStop; every
     * action and refresh returns early or disables controls while it is null.
     */
    private MediaController controller;
    /**
     * Holds the latest connection request; the completion listener compares against it, so a
     * result arriving after onStop or after a newer onStart is ignored.
     */
    private ListenableFuture<MediaController> future;
    /**
     * Holds the URI string last requested, not necessarily loaded; a null metadata Uri maps to the
     * same empty string, so repeated refreshes without artwork start nothing.
     */
    private String requestedArtwork = "";
    /**
     * One worker thread runs downloads one at a time in submission order; onDestroy shuts it down.
     */
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second so the sleep countdown and status advance even when no player
     * event arrives; onStart adds it and onStop removes it.
     */
    private final Runnable tick = new Runnable() { public void run() { refresh(); handler.postDelayed(this, 1000); } };
    /**
     * page is 0 for Listen, 1 for Discover and 2 for Connect, and it survives recreation through
     * the saved state; foreground is true only between onStart and onStop.
     */
    private int page = 0; private boolean foreground;

    /**
     * Returns false when the system animator duration scale is zero, so motion and reveal fall
     * back to static drawing.
     */
    private boolean motionAllowed() { return ValueAnimator.areAnimatorsEnabled(); }
    private void syncMotion() {
        // All five conditions must hold. For example, pausing or switching to Discover cancels the
        // animation on the next refresh.
        boolean active = foreground && page == 0 && controller != null && controller.isPlaying() && motionAllowed();
        if (active && !motion.isStarted()) motion.start();
        else if (!active && motion.isStarted()) motion.cancel();
        // A zero phase makes the bars and the button redraw in their rest position instead of
        // freezing mid-pulse.
        if (!active) motionPhase = 0;
        // Redraws are requested here because a stopped animator sends no further updates to
        // trigger them.
        if (bars != null) bars.invalidate();
        if (play != null) play.invalidate();
    }
    private void reveal(View v) {
        // Cancelling first makes repeated calls restart the fade instead of stacking onto a
        // half-finished one.
        v.animate().cancel();
        // With animations off, the view is forced to its final state so it can never stay
        // transparent.
        if (!motionAllowed()) { v.setAlpha(1f); v.setTranslationY(0); return; }
        // The view starts transparent and 8dp lower, then rises into place over 260 ms.
        v.setAlpha(0f); v.setTranslationY(dp(8));
        v.animate().alpha(1f).translationY(0f).setDuration(260).start();
    }

    /**
     * Rounds to the nearest pixel; for example, 8dp at density 2.75 gives 22 plus 0.5, which
     * truncates to 22.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }

    /**
     * A new drawable is built on every call, so no two views share one; the radius is given in dp
     * and the border is always 1dp.
     */
    private GradientDrawable panel(int color, int radius) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius));
        g.setStroke(dp(1), Color.rgb(47, 65, 84)); return g;
    }

    /**
     * The single-argument setTextSize takes sp. Every label gets 6dp of vertical padding, which
     * callers override where they need tighter spacing.
     */
    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setPadding(0, dp(6), 0, dp(6)); return t;
    }

    /**
     * The spacer is one pixel wide and the given number of dp high.
     */
    private void gap(LinearLayout parent, int dp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp))); }

    /**
     * The button spans the page width with a 5dp margin above and below.
     */
    private Button button(String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(14);
        b.setTextColor(INK); b.setMinHeight(dp(50)); b.setBackground(panel(Color.rgb(34, 47, 70), 14));
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(0, dp(5), 0, dp(5)); b.setLayoutParams(p); return b;
    }

    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // One 3.2-second linear cycle repeats forever; the linear interpolator keeps the sine
        // waves derived from the phase moving at constant speed.
        motion.setDuration(3200); motion.setRepeatCount(ValueAnimator.INFINITE); motion.setInterpolator(new LinearInterpolator());
        // The null checks cover pages where the animated views do not exist.
        motion.addUpdateListener(a -> { motionPhase = (float) a.getAnimatedValue(); if (play != null) play.invalidate(); if (bars != null) bars.invalidate(); });
        // Restores the tab after recreation and defaults to Listen.
        page = saved == null ? 0 : saved.getInt("page", 0);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{BG, Color.rgb(11, 18, 32)}));
        // Pads the root by the system bar insets, plus the display cutout on API 30 and later, so
        // the header and tab bar stay clear of them; the insets are returned unconsumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((v, w) -> { Insets i = w.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(i.left, i.top, i.right, i.bottom); return w; });
        // On older releases the same padding comes from the system window inset getters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((v, w) -> { v.setPadding(w.getSystemWindowInsetLeft(), w.getSystemWindowInsetTop(), w.getSystemWindowInsetRight(), w.getSystemWindowInsetBottom()); return w; });

        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(24), dp(12), dp(24), dp(8));
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.brand_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setBackground(panel(Color.BLACK, 21)); logo.setClipToOutline(true);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
        TextView brand = text("WAVIQ", 18, INK); brand.setPadding(dp(10), 0, 0, 0); brand.setTypeface(null, Typeface.BOLD); brand.setLetterSpacing(0.12f);
        // Weight 1 with zero width lets the brand take the spare space, which pushes the on-air
        // marker to the right edge.
        header.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView onAir = text("●  ON AIR", 9, GOLD); onAir.setLetterSpacing(0.15f); header.addView(onAir);
        root.addView(header);

        // fillViewport lets a short page still stretch to the visible height.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        content = new LinearLayout(this); content.setPadding(dp(24), 0, dp(24), dp(12)); content.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the scroll area whatever space the header and nav leave.
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        nav = new LinearLayout(this); nav.setPadding(dp(20), dp(5), dp(20), dp(4)); nav.setBackground(panel(Color.argb(242, 17, 28, 44), 22));
        root.addView(nav);
        // The containers must be attached before render, because render fills content and nav.
        setContentView(root); render();
    }

    protected void onStart() {
        super.onStart(); foreground = true;
        // A new connection is requested on every start because onStop releases the previous one.
        ListenableFuture<MediaController> current = new MediaController.Builder(this, new SessionToken(this, new ComponentName(this, RadioService.class))).buildAsync();
        future = current;
        // Runs on the main thread. The identity check drops stale or late results; on success, any
        // batch of player events triggers refresh. A failure message appears only if the listen
        // page's status line exists.
        current.addListener(() -> { if (future != current || isFinishing()) return; try { controller = current.get(); controller.addListener(new Player.Listener() { public void onEvents(Player p, Player.Events e) { refresh(); } }); refresh(); } catch (Exception e) { if (status != null) status.setText("Player unavailable. Reopen the app to retry."); } }, ContextCompat.getMainExecutor(this));
        // Starts the tick at once, so refresh runs even before the controller connects.
        handler.post(tick);
    }
    /**
     * Nulling future makes a still-pending connection listener fail its identity check.
     * releaseFuture also releases the controller if it has already connected.
     */
    protected void onStop() { foreground = false; motion.cancel(); content.animate().cancel(); if (artwork != null) artwork.animate().cancel(); handler.removeCallbacks(tick); if (future != null) MediaController.releaseFuture(future); future = null; controller = null; super.onStop(); }
    /**
     * Only the page index is saved; everything else is rebuilt or refetched after recreation.
     */
    protected void onSaveInstanceState(Bundle out) { out.putInt("page", page); super.onSaveInstanceState(out); }

    /**
     * Draws stroke icons on a 24-by-24 grid scaled to the view size. Any unrecognised kind, such
     * as the tab's "radio", falls through to the last branch.
     */
    private class Symbol extends View {
        final String kind; final int color;
        /**
         * Hidden from accessibility because the enclosing tab or control carries the spoken label.
         */
        Symbol(String kind, int color) { super(MainActivity.this); this.kind=kind; this.color=color; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        protected void onDraw(Canvas canvas) {
            // For example, a 23dp view at density 2 is 46 pixels wide, so x is scaled by 46/24,
            // about 1.92.
            canvas.save(); canvas.scale(getWidth()/24f, getHeight()/24f); Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            p.setColor(color); p.setStrokeWidth(1.6f); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            if (kind.equals("moon")) { Path moon=new Path(); moon.moveTo(18,16); moon.cubicTo(9,19,5,10,10,4); moon.cubicTo(1,5,2,20,12,21); moon.cubicTo(16,21,20,19,21,15); moon.lineTo(18,16); canvas.drawPath(moon,p); }
            else if (kind.equals("share")) { canvas.drawLine(7,11,17,6,p); canvas.drawLine(7,13,17,18,p); canvas.drawCircle(5,12,2.5f,p); canvas.drawCircle(19,5,2.5f,p); canvas.drawCircle(19,19,2.5f,p); }
            else if (kind.equals("compass")) { canvas.drawCircle(12,12,9,p); Path needle=new Path(); needle.moveTo(16,7); needle.lineTo(14,14); needle.lineTo(7,17); needle.lineTo(10,10); needle.close(); canvas.drawPath(needle,p); }
            else if (kind.equals("connect")) { canvas.drawCircle(12,7,3,p); canvas.drawArc(4,12,20,26,190,160,false,p); canvas.drawCircle(4,9,2,p); canvas.drawCircle(20,9,2,p); }
            else { canvas.drawRoundRect(3,8,21,21,3,3,p); canvas.drawLine(5,8,18,3,p); canvas.drawCircle(8,14,2,p); canvas.drawLine(14,13,18,13,p); canvas.drawLine(14,17,18,17,p); }
            // Restoring undoes the scale so the canvas is unchanged for drawing that follows.
            canvas.restore();
        }
    }

    /**
     * refresh sets playing and then invalidates; the shape drawn depends only on that flag and on
     * the animation phase.
     */
    private class PlayerControl extends View {
        boolean playing;
        PlayerControl() { super(MainActivity.this); setClickable(true); }
        /**
         * Reports the Button class so accessibility services announce this custom view as a
         * button.
         */
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(info); info.setClassName("android.widget.Button"); }
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // pulse lies between -1 and 1 and is 0 whenever the animator is stopped.
            float pulse = motion.isStarted() ? (float) Math.sin(motionPhase * Math.PI * 2) : 0f;
            // The glow radius swings around dp(51); at phase 0.25 the sine is 1, giving dp(54),
            // and at 0.75 it gives dp(48), inside the dp(55) circle drawn.
            p.setShader(new RadialGradient(cx, cy, dp(51) + dp(3) * pulse, new int[]{playing ? 0x30D4AF37 : 0x10D4AF37, 0x00D4AF37}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, dp(55), p); p.setShader(null);
            // The outer ring is brighter while playing and grows by up to dp(2) with the pulse.
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1)); p.setColor(playing ? 0x99D4AF37 : 0x33D4AF37);
            canvas.drawCircle(cx, cy, dp(44) + dp(2) * pulse, p);
            // setAlpha(255) resets the alpha left by the earlier ring colour so the gradient disc
            // draws fully opaque.
            p.setStyle(Paint.Style.FILL); p.setAlpha(255); p.setShader(new LinearGradient(cx, cy - dp(37), cx, cy + dp(37), 0xFFF1DA86, GOLD, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, dp(37), p); p.setShader(null); p.setColor(BG);
            // Pause is two 7dp-wide bars placed either side of centre; play is a triangle reaching
            // from 7dp left to 13dp right of centre.
            if (playing) { canvas.drawRoundRect(cx-dp(10), cy-dp(12), cx-dp(3), cy+dp(12), dp(2), dp(2), p); canvas.drawRoundRect(cx+dp(3), cy-dp(12), cx+dp(10), cy+dp(12), dp(2), dp(2), p); }
            else { Path tri=new Path(); tri.moveTo(cx-dp(7), cy-dp(13)); tri.lineTo(cx+dp(13), cy); tri.lineTo(cx-dp(7), cy+dp(13)); tri.close(); canvas.drawPath(tri, p); }
        }
    }
    /**
     * Unlike the other custom views, it reuses one Paint across frames.
     */
    private class PlaybackBars extends View {
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        PlaybackBars(){super(MainActivity.this); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);}
        /**
         * Draws 40 bars; the window term tapers the ends, so i=0 gives about 0.31 and the middle
         * about 1. While playing, each bar's amplitude is shifted 0.71 rad from the previous one,
         * so a wave travels across. Otherwise every bar sits at 0.14. Every fifth bar is gold, and
         * each is one step wide minus a 3dp gap, but at least 1 pixel.
         */
        protected void onDraw(Canvas canvas){boolean playing=controller!=null&&controller.isPlaying();int count=40;float step=(float)getWidth()/count;for(int i=0;i<count;i++){float window=(float)(0.25+0.75*Math.sin(Math.PI*(i+1)/(count+1)));float amp=playing?(float)(0.25+0.75*Math.abs(Math.sin(motionPhase*Math.PI*2+i*.71))):0.14f;float h=dp(3)+dp(19)*window*amp;p.setColor(i%5==0?GOLD:0xFF74869D);p.setAlpha(playing?190:90);canvas.drawRoundRect(i*step,getHeight()/2f-h/2f,i*step+Math.max(1,step-dp(3)),getHeight()/2f+h/2f,dp(2),dp(2),p);}}
    }
    /**
     * Paints a radial glow whose radius is 55% of the larger side, plus two faint rings at 64% and
     * 87% of that radius.
     */
    private class Halo extends View {
        Halo(){super(MainActivity.this);setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);}
        protected void onDraw(Canvas canvas){float cx=getWidth()/2f,cy=getHeight()/2f,r=Math.max(getWidth(),getHeight())*.55f;Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);p.setShader(new RadialGradient(cx,cy,r,new int[]{0x4847A7E7,0x001B263B},null,Shader.TileMode.CLAMP));canvas.drawRect(0,0,getWidth(),getHeight(),p);p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1));p.setColor(0x18D4AF37);canvas.drawCircle(cx,cy,r*.64f,p);canvas.drawCircle(cx,cy,r*.87f,p);}
    }

    private void render() {
        // Running animations are cancelled before their views are removed.
        content.animate().cancel(); if (artwork != null) artwork.animate().cancel();
        content.removeAllViews(); bars = null; nav.removeAllViews();
        // Clearing these stops refresh, showArtwork and animator callbacks from touching views
        // that are no longer attached.
        title = artist = status = null; play = null; timer = null; artwork = null; liveBadge = null;
        String[] labels = {"Listen", "Discover", "Connect"};
        for (int i = 0; i < 3; i++) {
            LinearLayout tab = new LinearLayout(this); tab.setOrientation(LinearLayout.VERTICAL);
            // The selected state and description let accessibility services report which tab is
            // current.
            tab.setGravity(Gravity.CENTER); tab.setContentDescription(labels[i]); tab.setFocusable(true); tab.setClickable(true); tab.setSelected(page == i);
            if (page == i) tab.setBackground(panel(Color.argb(24, 212, 175, 55), 16));
            // A click rebuilds everything, even when the tab is already current.
            final int n = i; tab.setOnClickListener(v -> { page = n; render(); });
            int c = page == i ? GOLD : MUTED; Symbol icon = new Symbol(i == 0 ? "radio" : i == 1 ? "compass" : "connect", c);
            tab.addView(icon, new LinearLayout.LayoutParams(dp(23), dp(23))); TextView l = text(labels[i], 10, c); l.setPadding(0, dp(4), 0, 0); l.setGravity(Gravity.CENTER); tab.addView(l);
            nav.addView(tab, new LinearLayout.LayoutParams(0, dp(58), 1));
        }
        if (page == 0) listen(); else if (page == 1) discover(); else connect();
        // refresh fills the new views from the controller, syncMotion starts or stops the
        // animation for the new page, and reveal fades the content in.
        refresh(); syncMotion(); reveal(content);
    }

    private void listen() {
        TextView kicker = text("THE WORLD IS LISTENING", 9, GOLD); kicker.setLetterSpacing(0.18f); content.addView(kicker);
        TextView hero = text("Your world. On air.", 24, INK); hero.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); hero.setPadding(0, 0, 0, dp(10)); content.addView(hero);
        // Converts the screen height to dp so the artwork size can scale with the screen.
        float heightDp = getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density;
        // Example: an 800dp-tall screen gives 216 minus 25, which is 191dp; results are clamped
        // between 145 and 215.
        int artworkSize = Math.min(215, Math.max(145, (int) (heightDp * 0.27f) - 25));
        // The cover is 10dp taller than the card so the halo shows around the card's 4dp margins.
        FrameLayout cover = new FrameLayout(this); content.addView(cover, new LinearLayout.LayoutParams(MATCH_PARENT, dp(artworkSize + 10)));
        cover.addView(new Halo(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout card = new FrameLayout(this); card.setBackground(panel(Color.rgb(23, 34, 56), 24)); card.setClipToOutline(true);
        card.setElevation(dp(8));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(artworkSize)); cardLp.setMargins(dp(4), dp(4), dp(4), 0); cover.addView(card, cardLp);
        artwork = new ImageView(this); artwork.setImageResource(R.drawable.studio_editorial);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP); artwork.setContentDescription("WAVIQ Radio studio artwork");
        card.addView(artwork, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Shows the cached bitmap when returning to this page, because updateArtwork skips a URI
        // it has already requested.
        if (artworkBitmap != null) showArtwork(artworkBitmap);
        // The dark gradient keeps the overlay text readable over any artwork.
        View shade = new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00081120, 0xDD081120}));
        card.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout overlay = new LinearLayout(this); overlay.setOrientation(LinearLayout.VERTICAL); overlay.setPadding(dp(18), dp(12), dp(18), dp(15));
        TextView over = text("WAVIQ  /  LIVE RADIO", 9, GOLD); over.setLetterSpacing(0.13f); overlay.addView(over);
        TextView caption = text("From London. To the world.", 16, INK); caption.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); overlay.addView(caption);
        card.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        liveBadge = text("NOW PLAYING", 9, GOLD); liveBadge.setLetterSpacing(0.18f); content.addView(liveBadge);
        title = text("WAVIQ Radio", 22, INK); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(0, 0, 0, dp(2)); content.addView(title);
        artist = text("Where the world discovers new music", 12, MUTED); artist.setMaxLines(1); artist.setEllipsize(TextUtils.TruncateAt.END); content.addView(artist);
        bars = new PlaybackBars(); content.addView(bars, new LinearLayout.LayoutParams(MATCH_PARENT, dp(30)));
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER); content.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, dp(106)));
        actions.addView(smallControl("share", "Share", this::share), new LinearLayout.LayoutParams(0, dp(64), 1));
        // The fixed-width play button sits between two weighted side controls, which share the
        // remaining width.
        play = new PlayerControl(); play.setContentDescription("Listen live"); play.setFocusable(true); play.setOnClickListener(v -> toggle()); actions.addView(play, new LinearLayout.LayoutParams(dp(112), dp(106)));
        // The label of the sleep control doubles as the remaining-time display.
        LinearLayout sleep = smallControl("moon", "Sleep", this::chooseTimer); timer = (TextView) sleep.getChildAt(1); actions.addView(sleep, new LinearLayout.LayoutParams(0, dp(64), 1));

        // This placeholder stays until refresh finds a connected controller.
        status = text("Connecting to player…", 10, MUTED); status.setGravity(Gravity.CENTER); content.addView(status);
        TextView genres = text("REGGAE   /   DANCEHALL   /   AFROBEATS   /   SOCA", 8, MUTED); genres.setGravity(Gravity.CENTER); genres.setLetterSpacing(0.04f); content.addView(genres);
    }

    /**
     * Returns a box whose child 0 is the icon and child 1 the label; listen depends on that index
     * to find the sleep countdown text.
     */
    private LinearLayout smallControl(String kind, String label, Runnable action) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
        box.setContentDescription(label); box.setFocusable(true); box.setClickable(true); box.setOnClickListener(v -> action.run());
        box.addView(new Symbol(kind, MUTED), new LinearLayout.LayoutParams(dp(23), dp(23))); TextView t = text(label, 10, MUTED); t.setPadding(0, dp(6), 0, 0); t.setGravity(Gravity.CENTER); box.addView(t); return box;
    }

    /**
     * Uses a chooser, so the user picks the target app each time.
     */
    private void share() {
        Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "Listen to WAVIQ Radio — where the world discovers new music. https://station.example");
        startActivity(Intent.createChooser(send, "Share WAVIQ Radio"));
    }

    /**
     * Only an intent to play with no error takes the pause branch; an errored player goes to the
     * else branch, so a tap retries.
     */
    private void toggle() {
        if (controller == null) return;
        if (controller.getPlayWhenReady() && controller.getPlayerError() == null) {
            controller.pause();
            // stop leaves the player idle, which is why the other branch must call prepare before
            // play.
            controller.stop();
        } else {
            // Joins at the item's default position rather than where playback stopped.
            controller.seekToDefaultPosition();
            controller.prepare();
            controller.play();
        }
        // Updates the button at once instead of waiting for player events.
        refresh();
    }

    private void chooseTimer() {
        if (controller == null) return;
        // labels and values are parallel arrays indexed by the dialog's item index; Off sends 0
        // minutes.
        String[] labels = {"Off", "15 minutes", "30 minutes", "60 minutes"}; int[] values = {0, 15, 30, 60};
        new AlertDialog.Builder(this).setTitle("Stop listening after").setItems(labels, (d,w) -> {
            // The dialog outlives onStop, which drops the controller until onStart reconnects.
            if (controller == null) { Toast.makeText(this, "Could not set timer", Toast.LENGTH_SHORT).show(); return; }
            Bundle args = new Bundle(); args.putInt("minutes", values[w]);
            // The command carries the minutes in its arguments and has no extras of its own.
            ListenableFuture<SessionResult> done = controller.sendCustomCommand(new SessionCommand(RadioService.TIMER, Bundle.EMPTY), args);
            // The result arrives on the main thread; a non-success code or an exception shows a
            // toast, and on the non-exception path refresh shows the new countdown at once.
            done.addListener(() -> { try { if (done.get().resultCode != SessionResult.RESULT_SUCCESS) Toast.makeText(this, "Could not set timer", Toast.LENGTH_SHORT).show(); refresh(); } catch (Exception e) { Toast.makeText(this, "Could not set timer", Toast.LENGTH_SHORT).show(); } }, ContextCompat.getMainExecutor(this));
        }).show();
    }

    private void refresh() {
        // Runs on every page so the animation state follows page and playback changes.
        syncMotion();
        // Returns here on Discover and Connect, which have no player views.
        if (play == null) return;
        // The button stays disabled until a controller connects.
        play.setEnabled(controller != null);
        if (controller == null) return;
        MediaMetadata m = controller.getMediaMetadata();
        // Fields are overwritten only when metadata provides them, so the placeholders remain
        // otherwise.
        if (m.title != null) title.setText(m.title);
        if (m.artist != null) artist.setText(m.artist);
        // Uses playWhenReady rather than isPlaying, so the button shows pause while the stream is
        // still buffering.
        boolean playing = controller.getPlayWhenReady(); play.playing = playing; play.invalidate();
        play.setContentDescription(playing ? "Pause live radio" : "Listen live");
        updateArtwork(m.artworkUri);
        // An error overrides the button shape and description set just above.
        if (controller.getPlayerError() != null) { status.setText("Unable to connect. Check your internet and tap Retry."); play.playing = false; play.invalidate(); play.setContentDescription("Retry live stream"); }
        else if (playing && controller.getPlaybackState() == Player.STATE_BUFFERING) status.setText("Connecting to the live stream…");
        else if (controller.isPlaying()) status.setText("Playing live · Background listening on");
        else status.setText("Tap play to join the live stream");
        // Remaining sleep time, rounded up to whole minutes.
        long remaining = controller.getSessionExtras().getLong("sleepEnd", 0) - SystemClock.elapsedRealtime();
        // The end time is compared against elapsedRealtime, so it must be stored on that clock.
        // For example, 61,000 ms left gives 120,999 divided by 60,000, which is 2 min; zero or
        // less, including a missing key, shows Sleep.
        timer.setText(remaining > 0 ? ((remaining + 59_999)/60_000) + " min" : "Sleep");
        ((View) timer.getParent()).setContentDescription(remaining > 0 ? "Sleep timer: " + ((remaining + 59_999)/60_000) + " minutes remaining" : "Set sleep timer");
    }

    /**
     * The arrow marks that the link leaves the app.
     */
    private void link(String label, String url) { content.addView(button(label + "  ↗", () -> open(url))); }
    /**
     * The catch turns a missing handler, such as no app for a mailto link, into a toast instead of
     * a crash.
     */
    private void open(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Toast.makeText(this, "No app available to open this link", Toast.LENGTH_LONG).show(); }
    }

    /**
     * The whole card is one clickable, focusable target, and its description says that it opens a
     * browser.
     */
    private void imageCard(String heading, String kicker, int image, String url) {
        FrameLayout card = new FrameLayout(this); card.setBackground(panel(Color.rgb(23, 34, 56), 20)); card.setClipToOutline(true);
        ImageView art = new ImageView(this); art.setImageResource(image);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image is decorative; the card's description covers it.
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The shade is more opaque at the bottom than on the listen card, which keeps the larger
        // heading legible.
        View shade = new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00081120, 0xF5081120}));
        card.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout overlay=new LinearLayout(this); overlay.setOrientation(LinearLayout.VERTICAL); overlay.setPadding(dp(18),dp(12),dp(18),dp(14));
        overlay.addView(text(kicker,9,GOLD)); TextView head=text(heading+"  ↗",21,INK); head.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); overlay.addView(head);
        card.addView(overlay,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM));
        card.setContentDescription(heading+", opens in browser"); card.setFocusable(true); card.setClickable(true); card.setOnClickListener(v->open(url));
        // Cards are a fixed 190dp tall with extra space below them.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(190)); lp.setMargins(0,dp(6),0,dp(10)); content.addView(card,lp);
    }

    /**
     * The page is static and holds no player views, so refresh returns early while it is shown.
     */
    private void discover() {
        content.addView(text("ONE STATION. NO BORDERS.", 11, GOLD)); content.addView(text("Discover WAVIQ", 25, INK));
        content.addView(text("Independent voices, Caribbean culture and sounds from around the world.", 14, MUTED));
        gap(content, 18);
        imageCard("Inside WAVIQ", "THE PEOPLE BEHIND THE FREQUENCY", R.drawable.studio_editorial, "https://station.example/djs");
        imageCard("Weekly Spotlight", "DISCOVER NEW VOICES", R.drawable.artist_editorial, "https://station.example/weekly-spotlight");
        link("Music & station news", "https://station.example/news");
        link("Submit your music", "https://station.example/submit-music");
        content.addView(text("These pages open in your browser. Your radio keeps playing.", 13, MUTED));
    }

    /**
     * Like Discover, the page is static and leaves every player field null.
     */
    private void connect() {
        content.addView(text("STAY ON THE FREQUENCY", 11, GOLD)); content.addView(text("Connect with us", 25, INK));
        imageCard("Your station. Your world.", "STAY CLOSE TO THE MUSIC", R.drawable.studio_editorial, Station.WEBSITE);
        link("WAVIQ website", Station.WEBSITE); link("Instagram", "https://www.instagram.com/examplestation/");
        link("Facebook", "https://www.facebook.com/examplestation/"); link("YouTube", "https://www.youtube.com/@examplestation");
        link("TikTok", "https://www.tiktok.com/@examplestation");
        content.addView(button("Share WAVIQ", this::share));
        link("Contact the station", "mailto:contact@station.example"); link("Advertise with WAVIQ", "https://station.example/advertise");
        link("Privacy policy", "https://station.example/privacy");
        link("Terms", "https://station.example/terms");
        content.addView(text("WAVIQ Radio · Test version 0.5.0", 12, MUTED));
    }

    /**
     * Does nothing off the listen page; the caller keeps the bitmap in artworkBitmap so it can be
     * shown later.
     */
    private void showArtwork(Bitmap image) {
        if (artwork == null) return;
        // Padding and scale type are reset before the image is set, and then it fades in.
        artwork.setPadding(0, 0, 0, 0); artwork.setScaleType(ImageView.ScaleType.CENTER_CROP); artwork.setImageBitmap(image); reveal(artwork);
    }

    private void updateArtwork(Uri value) {
        String requested = value == null ? "" : value.toString();
        // The same URI is never fetched twice in a row, even while its download is still running.
        if (requested.equals(requestedArtwork)) return;
        // The cache is cleared and the placeholder shown at once, so an old image never lingers
        // beside new metadata.
        requestedArtwork = requested; artworkBitmap = null;
        if (artwork != null) {
            artwork.setImageResource(R.drawable.studio_editorial);
            artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
            artwork.setPadding(0, 0, 0, 0);
        }
        // Artwork is only fetched over https from the station's own host, the one Station.API names.
        if (requested.isEmpty() || !"https".equals(value.getScheme()) || !"radio.station.example".equals(value.getHost())) return;
        // Redirects are not followed and any status other than 200 gives up, as does a body over 4
        // MiB. Bounds are read first, then the sample size doubles until both sides are at most
        // 1000; for example, 3000 by 2000 takes 2 and then 4, giving 750 by 500. The result is
        // applied only if the activity is alive and the URI is still current. Errors leave the
        // placeholder.
        images.execute(() -> { HttpURLConnection c = null; try { c = (HttpURLConnection) new URL(requested).openConnection(); c.setConnectTimeout(6000); c.setReadTimeout(6000); c.setInstanceFollowRedirects(false); if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return; ByteArrayOutputStream b = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) != -1) { b.write(buf, 0, n); if (b.size() > 4 * 1024 * 1024) return; } } byte[] data = b.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds); BitmapFactory.Options opt = new BitmapFactory.Options(); opt.inSampleSize = 1; while (bounds.outWidth / opt.inSampleSize > 1000 || bounds.outHeight / opt.inSampleSize > 1000) opt.inSampleSize *= 2; Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, opt); handler.post(() -> { if (!isDestroyed() && requested.equals(requestedArtwork) && image != null) { artworkBitmap = image; showArtwork(image); } }); } catch (Exception ignored) { } finally { if (c != null) c.disconnect(); } });
    }

    /**
     * shutdownNow interrupts a running download, and clearing the handler drops any pending tick
     * or image post.
     */
    protected void onDestroy() { motion.cancel(); motion.removeAllUpdateListeners(); images.shutdownNow(); handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
