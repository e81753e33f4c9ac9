package com.alrinex.fileexplorer.ui.picker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.R;

import java.io.Serializable;
import java.util.List;

/**
 * Single-choice list dialog. Items, callback and picker type must be set before the view is
 * created. Items must be non-null, and OK needs a callback.
 */
public class ItemPickerFragment extends DialogFragment {

    private ItemSelectListener callback;
    private List<PickerItem> items;
    private ItemAdapter adapter;
    private PickerItem selectedItem;
    private int pickerType;

    public interface ItemSelectListener {
        void onItemSelected(int pickerType, PickerItem item);
    }

    /**
     * The selected flag on each item drives the check mark. At most one item is marked after any
     * tap.
     */
    public static class PickerItem implements Serializable {
        private String name;
        private Object value;
        private boolean selected;

        public Object getValue() {
            return value;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

    }

    /**
     * Holds the same list as the fragment, so changes to selection flags show after
     * notifyDataSetChanged.
     */
    public class ItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<PickerItem> items;

        public ItemAdapter(Context context, List<PickerItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses previously created rows for scrolling
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_picker_item, null);
            }

            PickerItem item = items.get(position);
            TextView nameTextView = (TextView)convertView.findViewById(R.id.item_picker_item_textview);
            nameTextView.setText(item.getName());

            ImageView selectedIndicator = (ImageView)convertView.findViewById(R.id.item_picker_item_imageview);
            if (item.isSelected()) {
                selectedIndicator.setImageResource(R.drawable.select_alt);
                selectedIndicator.setColorFilter(
                        getResources().getColor(R.color.color_accent),
                        PorterDuff.Mode.SRC_IN);

            } else {
                // Resource 0 clears the image, so a reused row does not keep a stale check mark.
                selectedIndicator.setImageResource(0);
            }

            return convertView;
        }

    }

// ===============
// Dialog&Fragment
// ===============

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Remove title from dialog
        if (dialog.getWindow() != null) dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_picker_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run after the view exists, because updateTitle looks up its TextView through
        // getView().
        updateTitle();

        adapter = new ItemAdapter(getActivity(), items);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears every flag before marking the tapped item, which keeps the selection to
                // exactly one.
                for (PickerItem item : items) {
                    item.setSelected(false);
                }

                selectedItem = items.get(position);
                selectedItem.setSelected(true);

                adapter.notifyDataSetChanged();
            }
        };

        ListView itemListView = (ListView)getView().findViewById(R.id.item_picker_listview);
        itemListView.setAdapter(adapter);
        itemListView.setOnItemClickListener(itemClickListener);

        Button okButton = (Button)getView().findViewById(R.id.item_picker_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedItem is null if nothing was tapped, and the listener then receives null.
                callback.onItemSelected(pickerType, selectedItem);
                dismiss();
            }
        });

        Button cancelButton = (Button)getView().findViewById(R.id.item_picker_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageButton backButton = (ImageButton)getView().findViewById(R.id.item_picker_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    // ============
    // Data Binding
    // ============

    public void setCallback(ItemSelectListener callback) {
        this.callback = callback;
    }

    public void setItems(List<PickerItem> items) {
        this.items = items;
    }

    public void setPickerType(int pickerType) {
        this.pickerType = pickerType;
    }

    private void updateTitle() {
        int titleRes = R.string.picker_title;

        // Picker types 101, 102 and 103 choose the encoding, font size and FTP protocol titles.
        // Any other value keeps the generic title.
        switch (pickerType) {
            case 101: {
                titleRes = R.string.picker_title_encoding;
                break;
            }

            case 102: {
                titleRes = R.string.picker_title_font_size;
                break;
            }

            case 103: {
                titleRes = R.string.picker_title_ftp_protocol;
                break;
            }
        }

        TextView titleTextView = (TextView)getView().findViewById(R.id.item_picker_title);
        titleTextView.setText(titleRes);
    }

}
