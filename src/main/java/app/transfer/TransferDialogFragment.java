/*
 * A title-less dialog fragment that lists every queued transfer from the TransferManager
 * singleton, with a footer showing either the item count or a no-transfers message. While it is
 * registered as the manager's callback, the manager calls onTransferUpdated to refresh the rows.
 * The close button clears that registration before dismissing, so updates stop reaching the
 * fragment.
 */
package app.transfer;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import app.model2.LayoutIds2;
import app.model2.StringIds;
import app.model2.ViewIds;

public class TransferDialogFragment extends DialogFragment {
    private TransferListAdapter adapter;

    /**
     * Redraws every row from the shared list. The adapter is only created in onCreateView, so this
     * must not run before then.
     */
    void onTransferUpdated(TransferItem item) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        if (dlg.getWindow() != null) {
            // A window feature has to be requested before the dialog's content is set, which is
            // why it is done here and not in onCreateView.
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        adapter = new TransferListAdapter(getActivity());
        View view = inflater.inflate(LayoutIds2.transferListDialog, container, false);

        // The adapter keeps the manager's own list rather than a copy, so rows removed through the
        // adapter also leave the queue.
        List items = TransferManager.getInstance().getItems();
        adapter.setItems(items);

        ListView listView = (ListView)view.findViewById(ViewIds.transferList);
        listView.setAdapter(adapter);

        // Footer
        View footer = inflater.inflate(LayoutIds2.transferListFooter, listView, false);
        TextView footerText = (TextView)footer.findViewById(ViewIds.footerText);

        if (items.size() == 0) {
            footerText.setText(StringIds.noTransfers);
        } else {
            // Example: with three queued items the format string receives 3 as its argument.
            footerText.setText(String.format(getString(StringIds.transferCountFormat), items.size()));
        }
        listView.addFooterView(footer);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hide dialog action
        ImageButton cancelButton = (ImageButton)getView().findViewById(ViewIds.closeButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransferManager.getInstance().setCallback(null);
                dismiss();
            }
        });
    }
}
