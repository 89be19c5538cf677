/*
 * Passes a list-dialog click, together with the stored choices and the clicked index, to
 * MainActivity's list-choice handler. The list is kept by reference rather than copied, so later
 * changes to it are visible.
 */
package app.offline;

import android.content.DialogInterface;

import in.obnonor.dop.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final List choices;

    public DialogChoiceListener(MainActivity activity, ArrayList choices) {
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.onListDialogChoice(activity, choices, dialog, which);
    }
}
