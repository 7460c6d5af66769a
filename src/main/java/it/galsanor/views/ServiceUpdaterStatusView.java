/*
 * Reads the pending and filtered counts from the ServiceUpdater singleton and shows the banner
 * only when pending values remain after filtering; otherwise the banner is hidden. Taps on sync
 * and cancel go to listeners the owner may set. When no listener is set, sync launches
 * ServiceUpdaterActivity for a result and cancel opens a warning dialog that clears the pending
 * values and redraws. The banner does not watch the updater. It is refreshed only by drawContent,
 * which runs at construction and after a confirmed cancel, so changes made elsewhere appear only
 * after another drawContent call.
 */
package it.galsanor.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.galsanor.R;
import it.galsanor.activities.ServiceUpdaterActivity;
import it.galsanor.managers.ServiceUpdater;

/**
 * Banner showing how many service values are waiting to be synced, with sync and cancel actions
 * handed to listeners set by the owner. Without them, sync opens ServiceUpdaterActivity and cancel
 * asks before discarding the values.
 */
public class ServiceUpdaterStatusView extends LinearLayout {

    /**
     * Used for string lookups, the updater singleton and launching the activity. The sync fallback
     * casts it to Activity, so it must be one whenever no confirm listener is set.
     */
    private Context context;

    /**
     * Request code passed with the ServiceUpdaterActivity launch, so the host's onActivityResult
     * can recognise that result.
     */
    public static final int SERVICE_UPDATED = 1220;

    /**
     * Optional overrides for the sync and cancel buttons. They are read at click time, so setting
     * them after construction takes effect without a redraw.
     */
    private OnClickListener confirmModificationListner;
    private OnClickListener cancelModificationListner;


    public ServiceUpdaterStatusView(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.service_updater_status_view, this);

        drawContent();


    }

    /**
     * Recomputes the shown count and rebinds both button handlers on every call;
     * setOnClickListener replaces the previous handlers rather than stacking them. Example: 5
     * pending with 2 filtered shows 3, while 4 pending with 4 filtered gives 0 and hides the
     * banner.
     */
    public void drawContent() {
        int modCount = ServiceUpdater.getInstance(context).countValuesToUpdate();
        int modCountFiltered = ServiceUpdater.getInstance(context).countValuesToUpdateFiltered();
        // Only pending values that are not filtered out are shown
        modCount = modCount - modCountFiltered;
        if(modCount>0){
            setVisibility(VISIBLE);
            TextView titleView = (TextView)  findViewById(R.id.service_update_count_label);
            titleView.setText(String.format(context.getString(R.string.service_update_count_label),modCount));

            TextView cancelbutton = (TextView) findViewById(R.id.service_update_cancel_btn);
            cancelbutton.setVisibility(VISIBLE);
            cancelbutton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(cancelModificationListner!=null) {
                        // The override receives null instead of the tapped view, so it must not
                        // rely on its argument.
                        cancelModificationListner.onClick(null);
                    } else {
                        confirmModificationCancel();
                    }
                }
            });

            LinearLayout syncButton= (LinearLayout) findViewById(R.id.service_update_sync_btn);
            syncButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(confirmModificationListner!=null) {
                        confirmModificationListner.onClick(null);
                    } else {
                        ((Activity) context).startActivityForResult(new Intent(context, ServiceUpdaterActivity.class), SERVICE_UPDATED);
                    }
                }
            });

        }else
            setVisibility(GONE);
    }

    /**
     * Only the dialog's confirm action discards the pending values.
     */
    private void confirmModificationCancel() {

        SweetAlertDialog dialog = new SweetAlertDialog(context,SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText(context.getString(R.string.service_sync_cancel_title))
                .setContentText(context.getString(R.string.service_sync_cancel_message))
                .setCancelText(context.getString(R.string.cancel))
                .setConfirmText(context.getString(R.string.confirm))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        ServiceUpdater.getInstance(context).clearValuesToUpdate();
                        // Redrawn after clearing, so the count is taken from the emptied updater
                        // and the banner can hide while the dialog animates out.
                        drawContent();
                        sDialog.dismissWithAnimation();
                    }
                }).show();
    }

    public OnClickListener getConfirmModificationListner() {
        return confirmModificationListner;
    }

    public void setConfirmModificationListner(OnClickListener confirmModificationListner) {
        this.confirmModificationListner = confirmModificationListner;
    }

    /**
     * drawContent switches only between VISIBLE and GONE, so this reports whether pending values
     * remained at the last redraw.
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public OnClickListener getCancelModificationListner() {
        return cancelModificationListner;
    }

    public void setCancelModificationListner(OnClickListener cancelModificationListner) {
        this.cancelModificationListner = cancelModificationListner;
    }
}
