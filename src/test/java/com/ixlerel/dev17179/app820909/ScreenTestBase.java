package com.ixlerel.dev17179.app820909;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the screen tests share: the host, launching a screen, and reading and touching the screen
 * as a user does. The display is tall enough to show every row.
 */
@Config(qualifiers = "w360dp-h1600dp")
public abstract class ScreenTestBase {

    protected AppHost host;
    protected Activity screen;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        // Track-info lookups run at once instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopHost() throws Exception {
        host.close();
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        host.run();
        return controller;
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    protected void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** The rows' titles, the current track's marked with "> ". */
    protected String rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            rows.append(i == 0 ? "" : ", ").append(title.getCompoundDrawables()[0] != null ? "> " : "").append(title.getText());
        }
        return rows.toString();
    }

    protected View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses a row and picks the entry with the title from its context menu. */
    protected void contextMenu(int position, int titleRes) throws Exception {
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().equals(screen.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.run();
    }

    /** Answers the dialog on top with the button (DialogInterface.BUTTON_*) and gives its message. */
    protected String answer(int button) throws Exception {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        host.run();
        return message;
    }

    /** The text of the dialog on top's view. */
    protected String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
