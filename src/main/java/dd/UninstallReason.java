package dd;

import android.content.Context;

import androidx.annotation.StringRes;

import com.melterex.crookcatcher.R;

/** The reasons offered in the uninstall dialog (AppUtils.showUninstallDialog). */
public enum UninstallReason {
    NOT_WORKING(R.string.uninstall_reason_not_working),
    TOO_EXPENSIVE(R.string.uninstall_reason_too_expensive),
    BATTERY(R.string.uninstall_reason_battery),
    NOT_NEEDED(R.string.uninstall_reason_not_needed),
    OTHER(R.string.uninstall_reason_other);

    @StringRes
    private final int label;

    UninstallReason(@StringRes int label) {
        this.label = label;
    }

    /**
     * The label is resolved on each call, so it follows the current locale.
     */
    public String getLabel(Context context) {
        return context.getString(label);
    }
}
