/*
 * Forwards a dialog button click to one of MainActivity's static handlers, passing the activity,
 * the dialog and the clicked button index. The handler is chosen by the action id fixed at
 * construction. Ids 0 through 5 each select their own handler, and any other id, negative ones
 * included, goes to the default handler.
 */
package app.offline;

import android.content.DialogInterface;

import in.obnonor.dop.MainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * The action id is fixed per listener instance, so a given button always reaches the same
     * handler.
     */
    public final int actionId;
    public final MainActivity activity;

    public DialogActionListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (actionId) {
            case 0:
                MainActivity.onFirstDialogAction(activity, dialog, which);
                break;
            case 1:
                MainActivity.onSecondDialogAction(activity, dialog, which);
                break;
            case 2:
                MainActivity.onThirdDialogAction(activity, dialog, which);
                break;
            case 3:
                MainActivity.onFourthDialogAction(activity, dialog, which);
                break;
            case 4:
                MainActivity.onFifthDialogAction(activity, dialog, which);
                break;
            case 5:
                MainActivity.onSixthDialogAction(activity, dialog, which);
                break;
            default:
                MainActivity.onDefaultDialogAction(activity, dialog, which);
                break;
        }
    }
}
