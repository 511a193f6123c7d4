package notifications;

import android.app.Activity;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.notification.NotificationResponse;
import kh.ipay.mobile.ui.common.ActCommon;

/**
 * Swipe handling for one notification list (attach it with an ItemTouchHelper). A swiped
 * notification leaves the list at once and a snackbar on the outer list offers to undo; once the
 * snackbar goes away the dismissal is kept and the notification is marked read on the server.
 * {@link #setPaused(boolean) setPaused(true)}, called when the screen is left, keeps a dismissal
 * that is still waiting at once.
 */
public class NotificationPaginator extends ItemTouchHelper.SimpleCallback {

    private final Activity activity;
    private final RecyclerView outerList;
    private final NotificationAdapter adapter;
    private final ArrayList<NotificationResponse> notifications;
    private Snackbar undoBar;
    private NotificationResponse pending;

    public NotificationPaginator(Activity activity, RecyclerView outerList, NotificationAdapter adapter,
                                 ArrayList<NotificationResponse> notifications, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.activity = activity;
        this.outerList = outerList;
        this.adapter = adapter;
        this.notifications = notifications;
    }

    /** Pausing keeps at once a dismissal that is still waiting for undo. */
    public void setPaused(boolean paused) {
        if (paused) {
            commitPending();
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        final int position = viewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || position >= notifications.size()) {
            return;
        }
        // Only one dismissal waits for undo at a time.
        commitPending();
        final NotificationResponse removed = notifications.remove(position);
        adapter.notifyItemRemoved(position);
        pending = removed;
        undoBar = Snackbar.make(outerList, R.string.notification_dismissed, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, v -> {
                    if (pending == removed) {
                        pending = null;
                        int at = Math.min(position, notifications.size());
                        notifications.add(at, removed);
                        adapter.notifyItemInserted(at);
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (event != DISMISS_EVENT_ACTION && pending == removed) {
                            commitPending();
                        }
                    }
                });
        undoBar.show();
    }

    private void commitPending() {
        NotificationResponse dismissed = pending;
        pending = null;
        if (undoBar != null) {
            Snackbar bar = undoBar;
            undoBar = null;
            bar.dismiss();
        }
        if (dismissed != null && !NotificationAdapter.READ.equalsIgnoreCase(dismissed.getIsRead())
                && activity instanceof ActCommon) {
            dismissed.setIsRead(NotificationAdapter.READ);
            ((ActCommon) activity).markNotificationRead(dismissed.getNotificationId());
        }
    }
}
