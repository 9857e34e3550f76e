/*
 * Shows a rating prompt. Its positive button opens the app's store page for the current build
 * channel, and its negative button sends a copy of a caller-supplied Message. The caller sets that
 * Message with setResultMessage before showing the dialog, and only the negative button uses it.
 */
package com.galsario.streamer.oobe2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatingDialogFragment extends DialogFragment {
    public static final String TAG = "DIALOG_RATING";

    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");


    /**
     * A template message. Each negative click sends a copy made with Message.obtain, so the
     * template is never consumed itself. The send is skipped when no message was set.
     */
    private Message resultMessage;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rating_title)
                .setView(getActivity().getLayoutInflater().inflate(R.layout.fragment_rating, null))
                .setPositiveButton(R.string.rating_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logger.trace("Positive");

                        Uri uri = null;
                        Uri fallbackUri = null;

                        // GOOGLE opens a market: URI and keeps the web store page as a fallback.
                        // AMAZON opens a web review page with no fallback. Any other channel
                        // leaves uri null, so the click only closes the dialog.
                        switch (StreamerApp.getBuildChannel()) {
                            case GOOGLE: {
                                String appPackageName = getActivity().getPackageName();
                                uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                                fallbackUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
                                break;
                            }
                            case AMAZON: {
                                uri = Uri.parse("https://www.amazon.com/review/create-review?ie=UTF8&asin=B018GBQF5I#");
                                break;
                            }
                        }

                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // FLAG_ACTIVITY_NO_HISTORY keeps the opened page out of the back stack
                            // once the user leaves it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            // startActivity throws when nothing can open the first URI. The same
                            // intent is then retried with the fallback, and a second failure is
                            // only printed.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    if (fallbackUri != null) {
                                        intent.setData(fallbackUri);
                                        startActivity(intent);
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.rating_button_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logger.trace("Negative");
                        if (resultMessage!=null) {
                            Message.obtain(resultMessage).sendToTarget();
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Returns this so the call can be chained straight after construction.
     */
    public RatingDialogFragment setResultMessage(Message arg) {
        resultMessage = arg;
        return this;
    }
}
