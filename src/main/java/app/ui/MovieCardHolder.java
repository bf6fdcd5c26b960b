package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Carte plein écran : affiche, dégradés, titre, sous-titre et boutons Regarder / Détails. */
public final class MovieCardHolder extends d2.i1_2 {
  public final LinearLayout watchButton;
  public final LinearLayout detailsButton;
  public final CatalogueView factory;
  public final ImageView poster;
  public final TextView title;
  public final TextView subtitle;
  public final LinearLayout badges;
  /**
   * The constructor never sets this, so it stays null until something binds an entry.
   */
  public HighlightSpec item;

  public MovieCardHolder(CatalogueView factory) {
    super(new FrameLayout(factory.activity));
    this.factory = factory;
    FrameLayout root = (FrameLayout) a;
    root.setLayoutParams(new d2.t0_2(-1, -1));
    BackdropView backdrop = new BackdropView(factory.activity);
    // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
    root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
    poster = new ImageView(factory.activity);
    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
    poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    root.addView(poster, new FrameLayout.LayoutParams(-1, -1));
    View topSheen = new View(factory.activity);
    topSheen.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0x990B0A10, 0x000B0A10}));
    // The top gradient is 110 dp tall and pinned to the top edge.
    root.addView(
        topSheen, new FrameLayout.LayoutParams(-1, factory.dp(110), Gravity.TOP));
    View shade = new View(factory.activity);
    shade.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {
              0x000B0A10,
              0x990B0A10,
              0xF00B0A10,
              0xFF0B0A10
            }));
    // The shade covers the bottom 62 % of the hero height. Example: a hero height of 1000 px gives
    // 620 px.
    root.addView(
        shade,
        new FrameLayout.LayoutParams(
            -1, Math.round(factory.heroHeight() * 0.62f), Gravity.BOTTOM));
    LinearLayout text = factory.verticalLayout();
    text.setGravity(Gravity.CENTER_HORIZONTAL);
    int textH = factory.horizontalPadding();
    // Both sides get the horizontal padding plus 4 dp. The bottom gets 30 dp, which lifts the
    // buttons off the edge.
    text.setPadding(
        textH + factory.dp(4),
        0,
        factory.horizontalPadding() + factory.dp(4),
        factory.dp(30));
    badges = factory.horizontalLayout();
    badges.setGravity(Gravity.CENTER);
    text.addView(badges, new LinearLayout.LayoutParams(-2, -2));
    title = factory.label("", 30, 0xFFF7F4FF, true);
    title.setGravity(Gravity.CENTER);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    // This adds 1 dp of extra space between the two title lines.
    title.setLineSpacing(factory.dp(1), 1.0f);
    title.setShadowLayer(
        factory.dp(8),
        0,
        factory.dp(1),
        0x99000000);
    title.setPadding(0, factory.dp(10), 0, factory.dp(8));
    text.addView(title, new LinearLayout.LayoutParams(-1, -2));
    subtitle = factory.label("", 13, 0xFFE2DCEC, false);
    subtitle.setGravity(Gravity.CENTER);
    subtitle.setMaxLines(1);
    subtitle.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout actions = factory.horizontalLayout();
    actions.setGravity(Gravity.CENTER);
    // The row width is the screen width minus side padding, clamped between 180 dp and 420 dp.
    // Example at density 2: 1080 − 64 = 1016, then max(360, 1016) = 1016, then min(1016, 840) =
    // 840 px.
    int actionsW =
        Math.min(
            Math.max(
                factory.dp(180),
                factory.screenWidth() - factory.horizontalPadding() * 2),
            factory.dp(420));
    this.watchButton =
        factory.actionButton(
            TunnelHelper.useEnglish ? "Watch" : "Regarder",
            "play",
            true,
            null);
    // A width of 0 with weight 1 gives both buttons the same width once the 10 dp margin is taken
    // out.
    actions.addView(
        this.watchButton, new LinearLayout.LayoutParams(0, factory.dp(48), 1.0f));
    this.detailsButton =
        factory.actionButton(
            TunnelHelper.useEnglish ? "Details" : "Détails",
            "info",
            false,
            null);
    LinearLayout.LayoutParams detailsLp =
        new LinearLayout.LayoutParams(0, factory.dp(48), 1.0f);
    detailsLp.leftMargin = factory.dp(10);
    actions.addView(this.detailsButton, detailsLp);
    LinearLayout.LayoutParams actionsLp =
        new LinearLayout.LayoutParams(actionsW, -2);
    actionsLp.topMargin = factory.dp(16);
    text.addView(actions, actionsLp);
    // The text column wraps its height and sits on the bottom edge, over the shade.
    root.addView(text, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
  }
}
