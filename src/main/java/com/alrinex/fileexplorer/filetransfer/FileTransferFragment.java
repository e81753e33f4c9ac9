/*
 * Shows the transfer list held by TransferManager in a dialog with no title bar. onCreateView
 * builds a TransferAdapter over the manager's list and adds a footer with the item count.
 * refreshList redraws the rows, so onCreateView must have run first. The back button clears the
 * fragment reference that TransferManager holds, then dismisses the dialog.
 */
package com.alrinex.fileexplorer.filetransfer;

import common.lib.core.Ids;
import common.lib.core.Layouts;
import common.lib.core.Strings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.List;

public class FileTransferFragment extends DialogFragment {
    private TransferAdapter adapter;

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested while the dialog is being created, because a window
        // feature can only be requested before content is added to the window.
        if (dialog.getWindow() != null) {
            // Window.FEATURE_NO_TITLE
            dialog.getWindow().requestFeature(1);
        }
        return dialog;
    }

    /**
     * Redraws every row from the adapter's current list. The adapter is null until onCreateView
     * has run.
     */
    void refreshList(Transfer transfer) {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.adapter = new TransferAdapter(getActivity());
        View rootView = layoutInflater.inflate(Layouts.filetransfer_fragment, viewGroup, false);
        List<Transfer> transfers = TransferManager.getInstance().getTransfers();
        this.adapter.setTransfers(transfers);
        ListView listView = rootView.findViewById(Ids.transfer_list_view);
        listView.setAdapter(this.adapter);
        View footerView = layoutInflater.inflate(Layouts.folderlist_footer, listView, false);
        TextView textView = footerView.findViewById(Ids.folderlist_footer_description);
        // The footer text is set only once, here. For three transfers, the count string is
        // formatted with 3, and refreshList does not change it later.
        if (transfers.size() == 0) {
            textView.setText(Strings.transfer_footer_empty);
        } else {
            textView.setText(String.format(getString(Strings.transfer_footer_count), new Object[]{Integer.valueOf(transfers.size())}));
        }
        listView.addFooterView(footerView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ImageButton) getView().findViewById(Ids.transfer_list_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransferManager.getInstance().setTransferFragment((FileTransferFragment) null);
                FileTransferFragment.this.dismiss();
            }
        });
    }
}
