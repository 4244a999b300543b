// Stand-in for the support library's Preference: a row with a title and a summary.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
    final Context context;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    private TextView summaryView;

    Preference(Context context, String key, CharSequence title) {
        this.context = context;
        this.key = key;
        this.title = title;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    View createView(Context styled) {
        LinearLayout row = new LinearLayout(styled);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * styled.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        TextView titleView = new TextView(styled);
        titleView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        titleView.setText(title);
        summaryView = new TextView(styled);
        summaryView.setText(summary);
        row.addView(titleView);
        row.addView(summaryView);
        row.setOnClickListener(v -> onClick(styled));
        return row;
    }

    /**
     * This does nothing here, unlike the support Preference, whose click also runs its click
     * listener and starts its intent.
     */
    void onClick(Context styled) {
    }
}
