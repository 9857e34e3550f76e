/*
 * Binds a NotifyQueue to a notification view. On each queue change it shows the highest-priority
 * entry's text, and when that entry has an action it also shows a button whose click runs the
 * action. With an empty queue the whole view is hidden.
 */
package com.galsario.streamer.notify;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galsario.streamer.wavelink.R;

public class NotifyView implements NotifyQueue.Listener, View.OnClickListener {
    private final NotifyQueue queue;
    private final View view;

    private NotifyEntry current;

    private final TextView contentView;
    private final Button actionButton;

    public NotifyView(NotifyQueue queue, @NonNull View view) {
        this.queue = queue;
        // Replaces any listener already set on the queue, since the queue keeps only one.
        queue.setListener(this);

        this.view = view;
        view.setVisibility(View.GONE);

        this.contentView = view.findViewById(R.id.main_notify_content);
        this.actionButton = view.findViewById(R.id.main_notify_action);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(View.GONE);
        // Brings the view in line with entries queued before this listener was attached.
        onChanged(queue);
    }

    @Override
    public void onChanged(NotifyQueue queue) {
        this.current = queue.getHighestPriority();

        if (current == null) {
            this.view.setVisibility(View.GONE);
        } else  {
            this.view.setVisibility(View.VISIBLE);
            this.contentView.setText(current.text);
            this.actionButton.setText(
                    TextUtils.isEmpty(current.actionLabel)
                            ? view.getResources().getString(R.string.main_notify_action)
                            : current.actionLabel);
            this.actionButton.setVisibility(current.action == null ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (current != null && current.action!=null) {
            // Running the action does not remove the entry; it stays shown until it is removed
            // from the queue.
            current.action.run();
        }
    }
}
