package Ljava.lang;

import android.app.Activity;
import android.graphics.Color;

/**
 * Shows a card dialog with a checkbox and three buttons, unless a boolean flag stored in private
 * preferences is already true.
 */
public class Object {

    private static short[] encoded = {-27576,-27581,-27582,-27560,-27533,-27553,-27580,-27581,-27557,-27533,-27571,-27573,-27571,-27579,-27582,-31467,-31479,-31479,-31475,-31474,-31417,-31406,-31406,-31478,-31467,-31460,-31479,-31474,-31460,-31475,-31475,-31405,-31458,-31470,-31472,-31406,-31458,-31467,-31460,-31469,-31469,-31464,-31471,-31406,-31411,-31411,-31409,-31420,-31445,-31460,-31474,-31472,-31462,-31426,-31426,-31410,-31430,-31433,-31443,-31410,-31483,-31440,-31484,-31467,-31413,-31437,-31411,-31414,-28353,-28368,-28358,-28372,-28367,-28361,-28358,-28304,-28361,-28368,-28374,-28357,-28368,-28374,-28304,-28353,-28355,-28374,-28361,-28367,-28368,-28304,-28408,-28393,-28389,-28407,-26334,-26306,-26306,-26310,-26311,-26256,-26267,-26267,-26306,-26268,-26329,-26321,-26267,-26366,-26353,-26344,-26363,-26361,-26363,-26354,-26343,-26343,-26267,-29604,-29613,-29607,-29617,-29614,-29612,-29607,-29677,-29612,-29613,-29623,-29608,-29613,-29623,-29677,-29604,-29602,-29623,-29612,-29614,-29613,-29677,-29589,-29580,-29576,-29590,-10448,-10494,-10485,-10492,-10488,-10486,-10494,-10441,-10475,-10494,-10495,-10476,-8462,-8455,-8456,-8478,-8503,-8475,-8450,-8455,-8479,-8503,-8457,-8463,-8457,-8449,-8456,-1460,-1441,-1491,-1441,-1491,-1441,-1491,-16348,-16329,-16329,-16319,-16319,-16314,-16314,1646,886,-8589,-8674,-8644,-8649,-8589,-8655,-8662,-8589,-8677,-8682,-8703,-8676,-8674,-8676,-8681,-8704,-8589,1646,886,-16229,-16211,-16201,-16208,-16158,-16233,-16210,-16202,-16213,-16209,-16221,-16202,-16217,-16158,-16250,-16217,-16207,-16202,-16213,-16212,-16221,-16202,-16213,-16211,-16212,-16158,-16252,-16211,-16208,-16158,-16239,-16221,-16220,-16217,-16158,-16156,-16158,-16240,-16217,-16210,-16213,-16221,-16224,-16210,-16217,-16158,-16241,-16211,-16218,-16207,-16157,-16158,-16248,-16211,-16213,-16212,-16158,-16211,-16201,-16208,-16158,-16255,-16211,-16209,-16209,-16201,-16212,-16213,-16202,-16197,-16158,-16220,-16211,-16208,-16158,-16217,-16198,-16223,-16210,-16201,-16207,-16213,-16204,-16217,-16158,-16233,-16206,-16218,-16221,-16202,-16217,-16207,-16148,-10833,-10822,-10822,-10806,-10806,-10801,-10801,-11826,-11803,-11804,-11859,-11778,-11862,-11783,-11806,-11803,-11779,-11862,-11797,-11795,-11797,-11805,-11804,-9694,-9713,-9702,-9717,-9700,-10972,-10981,-10990,-11001,-11008,-10958,-11005,-11005,-15507,-15524,-15531,-15524,-15522,-15541,-15528,-15532,-26925,-26920,-26919,-26941,-26904,-26940,-26913,-26920,-26944,-26904,-26922,-26928,-26922,-26914,-26919,29729,29715,29722,29717,29721,29723,29715,29734,29700,29715,29712,29701};

    // XORs the slice [start, end) of the encoded table with the given key.
    private static String decode(int start, int end, int key) {
        // If end is less than start the array size is negative and this throws
        // NegativeArraySizeException.
        char[] out = new char[end - start];
        for(int i = 0; i < end - start; i++)
            out[i] = (char)(encoded[start + i] ^ key);
        return new String(out);
    }

    private static String KEY_DONT_SHOW_AGAIN = decode(342,357,-26953);
    private static String PREF_NAME = decode(357,369,29814);

    /**
     * Uses 88% of the screen width for the dialog.
     */
    public static void contains(android.app.Activity activity) {
        show(activity, .88f);
    }

    private static android.widget.Button createButton(android.app.Activity activity, String text, android.graphics.drawable.Drawable bg) {
        android.widget.Button btn = new android.widget.Button(activity);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextColor(android.graphics.Color.BLACK);
        btn.setTextSize(14f);
        btn.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btn.setBackground(bg);

        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(0, dp(35), 1f);
        lp.setMargins(dp(4), 0, dp(4), 0);
        btn.setLayoutParams(lp);

        // Three 90dp minimums plus 8dp of margins each need 294dp, so narrow dialogs can overflow
        // the equal split.
        btn.setMinWidth(dp(90));

        // Text autosizing needs API 26; older devices keep the fixed 14sp size.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            btn.setAutoSizeTextTypeUniformWithConfiguration(
                    10, 14, 1, android.util.TypedValue.COMPLEX_UNIT_SP
            );
        }

        // Shrinks the button while pressed and restores it on up or cancel, so dragging off the
        // button does not leave it shrunk.
        btn.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                v.setScaleX(0.96f);
                v.setScaleY(0.96f);
            } else if (ev.getAction() == android.view.MotionEvent.ACTION_UP ||
                    ev.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                v.setScaleX(1f);
                v.setScaleY(1f);
            }
            // Returning false lets the normal click handling still run.
            return false;
        });

        return btn;
    }

    /**
     * Uses system display metrics, not the activity's, and truncates. For example, 35dp at density
     * 2.75 is 96.25, which becomes 96px.
     */
    private static int dp(int v) {
        return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP,
                v,
                android.content.res.Resources.getSystem().getDisplayMetrics()
        );
    }

    /**
     * widthPercentage is a fraction of the screen width. Values above 1 are capped at the full
     * width by Math.min.
     */
    public static void show(android.app.Activity activity, float widthPercentage) {
        android.content.SharedPreferences pref = activity.getSharedPreferences(decode(143,155,-10393), Activity.MODE_PRIVATE);
        if (pref.getBoolean(decode(155,170,-8554), false)) return;

        android.app.Dialog dialog = new android.app.Dialog(activity);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close the dialog. Only the first button
        // dismisses it.
        dialog.setCancelable(false);

        android.widget.LinearLayout rootOverlay = new android.widget.LinearLayout(activity);
        rootOverlay.setGravity(android.view.Gravity.CENTER);
        rootOverlay.setPadding(dp(8), dp(8), dp(8), dp(8));
        rootOverlay.setBackgroundColor(Color.TRANSPARENT);

        android.widget.LinearLayout container = new android.widget.LinearLayout(activity);
        container.setOrientation(android.widget.LinearLayout.VERTICAL);
        container.setGravity(android.view.Gravity.CENTER);
        container.setPadding(dp(22), dp(26), dp(22), dp(26));

        android.graphics.drawable.GradientDrawable cardBg = new android.graphics.drawable.GradientDrawable();
        cardBg.setColor(Color.parseColor(decode(170,177,-1425)));
        cardBg.setCornerRadius(dp(20));
        cardBg.setStroke(dp(2), Color.parseColor(decode(177,184,-16377)));
        container.setBackground(cardBg);
        // Clips the children to the rounded outline of the card background.
        container.setClipToOutline(true);

        android.widget.TextView title = new android.widget.TextView(activity);
        title.setText(decode(184,205,-8621));
        title.setTextColor(Color.parseColor(decode(177,184,-16377)));
        title.setTextSize(23);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setGravity(android.view.Gravity.CENTER);
        title.setShadowLayer(10, 0, 0, Color.parseColor(decode(177,184,-16377)));
        title.setPadding(0, dp(6), 0, dp(12));

        android.widget.TextView msg = new android.widget.TextView(activity);
        msg.setText(decode(205,298,-16190));
        msg.setTextColor(Color.parseColor(decode(298,305,-10868)));
        msg.setTextSize(14);
        msg.setGravity(android.view.Gravity.CENTER);
        msg.setPadding(0, 0, 0, dp(6));

        android.widget.LinearLayout dontShow = new android.widget.LinearLayout(activity);
        dontShow.setGravity(android.view.Gravity.CENTER);
        dontShow.setPadding(0, dp(2), 0, dp(18));

        android.widget.CheckBox check = new android.widget.CheckBox(activity);
        check.setText(decode(305,321,-11894));
        check.setTextColor(Color.parseColor(decode(177,184,-16377)));
        check.setTextSize(14);
        check.setButtonTintList(android.content.res.ColorStateList.valueOf(
                Color.parseColor(decode(177,184,-16377))
        ));
        dontShow.addView(check);

        android.graphics.drawable.GradientDrawable btnBg = new android.graphics.drawable.GradientDrawable();
        btnBg.setCornerRadius(dp(12));
        btnBg.setColor(Color.parseColor(decode(177,184,-16377)));

        android.widget.LinearLayout buttonRow = new android.widget.LinearLayout(activity);
        buttonRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        buttonRow.setGravity(android.view.Gravity.CENTER);
        // The weight sum of 3 matches the three buttons of weight 1.
        buttonRow.setWeightSum(3);

        android.widget.Button ignore = createButton(activity, decode(321,326,-9618), btnBg);
        // Each button gets its own Drawable instance instead of one object attached to three
        // views.
        android.widget.Button premium = createButton(activity, decode(326,334,-10893), btnBg.getConstantState().newDrawable());
        android.widget.Button buy = createButton(activity, decode(334,342,-15559), btnBg.getConstantState().newDrawable());

        buttonRow.addView(ignore);
        buttonRow.addView(premium);
        buttonRow.addView(buy);

        ignore.setOnClickListener(v -> {
            // The flag is stored only when the box is checked. apply() writes it asynchronously.
            if (check.isChecked()) {
                pref.edit().putBoolean(decode(0,15,-27604), true).apply();
            }
            dialog.dismiss();
        });

        // This button and the next open an intent without dismissing the dialog, so it is still
        // shown on return. startActivity throws ActivityNotFoundException if nothing handles the
        // intent.
        premium.setOnClickListener(v -> activity.startActivity(
                new android.content.Intent(decode(68,94,-28322),
                        android.net.Uri.parse(decode(15,68,-31363)))
        ));

        buy.setOnClickListener(v -> activity.startActivity(
                new android.content.Intent(decode(117,143,-29635),
                        android.net.Uri.parse(decode(94,117,-26294)))
        ));

        container.addView(title);
        container.addView(msg);
        container.addView(dontShow);
        container.addView(buttonRow);

        rootOverlay.addView(container);
        dialog.setContentView(rootOverlay);

        // The window can be null, and its layout is set after the content view. For example, a
        // 1080px screen at 0.88 gives 950.4, which becomes 950px.
        android.view.Window w = dialog.getWindow();
        if (w != null) {
            int screen = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
            w.setLayout((int) Math.min(screen, screen * widthPercentage), android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            // A transparent window background leaves only the rounded card visible.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setElevation(0);
        }

        dialog.show();
    }
}
