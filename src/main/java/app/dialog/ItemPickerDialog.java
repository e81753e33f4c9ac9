/*
 * A single-choice list dialog. Before it is shown, the caller hands it a list of items, a listener
 * and a picker-type code. When the view is created, the title is chosen from that code and the
 * same item list is bound to an adapter, so the selected flags that a tap changes are exactly what
 * each row draws. OK passes the picker type and the last tapped item to the listener and then
 * dismisses. Cancel and back only dismiss. setItems and setSelectedIndex must run before the view
 * exists, because onViewCreated reads both.
 */
package app.dialog;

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

import app.model2.ColorIds;
import app.model2.DrawableIds;
import app.model2.LayoutIds2;
import app.model2.StringIds;
import app.model2.ViewIds;

import java.io.Serializable;
import java.util.List;

public class ItemPickerDialog extends DialogFragment {

    private SelectListener callback;
    private List<Item> items;
    private ItemAdapter adapter;
    /**
     * Last tapped item. It stays null until a row is tapped, and whatever it holds at that moment
     * is what OK hands to the listener.
     */
    private Item selectedItem;
    /**
     * Caller-supplied code. updateTitle maps it to a title, and onSelect receives it back
     * unchanged so one listener can serve several pickers.
     */
    private int pickerType;

    public interface SelectListener {
        void onSelect(int pickerType, Item item);
    }

    /**
     * Row model. Its selected flag is the only state the adapter reads to decide whether a row
     * shows the check mark.
     */
    public static class Item implements Serializable {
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

        /**
         * Sets the text that getName returns and that the row displays.
         */
        public void setLabel(String name) {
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
     * Non-static inner class, so getView can reach the fragment's getResources for the accent
     * colour.
     */
    public class ItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Item> items;

        public ItemAdapter(Context context, List<Item> items) {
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
            // The row id is simply the position, because Item carries no id of its own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses previously created rows for scrolling
            if (convertView == null) {
                convertView = inflater.inflate(LayoutIds2.itemPickerItem, null);
            }

            Item item = items.get(position);
            // The views are looked up again on every call, because a reused row may have been
            // bound to a different item before.
            TextView nameTextView = (TextView)convertView.findViewById(ViewIds.itemPickerItemTextview);
            nameTextView.setText(item.getName());

            ImageView selectedIndicator = (ImageView)convertView.findViewById(ViewIds.itemPickerItemImageview);
            if (item.isSelected()) {
                // The check icon is tinted with the accent colour, and SRC_IN keeps the icon's
                // shape while replacing its colours.
                selectedIndicator.setImageResource(DrawableIds.icChecked);
                selectedIndicator.setColorFilter(
                        getResources().getColor(ColorIds.colorAccent),
                        PorterDuff.Mode.SRC_IN);

            } else {
                // Resource id 0 clears the image. Without it, a reused row could keep the check
                // mark from the item it showed earlier.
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
        // The no-title feature is requested here because requestFeature only works before the
        // dialog gets its content view.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Remove title from dialog
        if (dialog.getWindow() != null) dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutIds2.itemPickerDialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // updateTitle finds its TextView through getView(), which is only non-null after
        // onCreateView returns, so the call has to stay here.
        updateTitle();

        adapter = new ItemAdapter(getActivity(), items);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every flag first means that after any tap exactly one item is flagged,
                // even if the caller passed several items already marked as selected.
                for (Item item : items) {
                    item.setSelected(false);
                }

                selectedItem = items.get(position);
                selectedItem.setSelected(true);

                // Redraws the rows so the check mark moves to the tapped item.
                adapter.notifyDataSetChanged();
            }
        };

        ListView itemListView = (ListView)getView().findViewById(ViewIds.itemPickerListview);
        itemListView.setAdapter(adapter);
        itemListView.setOnItemClickListener(itemClickListener);

        Button okButton = (Button)getView().findViewById(ViewIds.itemPickerOkButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelect(pickerType, selectedItem);
                dismiss();
            }
        });

        Button cancelButton = (Button)getView().findViewById(ViewIds.itemPickerCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageButton backButton = (ImageButton)getView().findViewById(ViewIds.itemPickerBackButton);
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

    public void setListener(SelectListener callback) {
        this.callback = callback;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * Stores the picker-type code that updateTitle and onSelect use. It has to be set before the
     * view is created.
     */
    public void setSelectedIndex(int pickerType) {
        this.pickerType = pickerType;
    }

    private void updateTitle() {
        // Codes other than 101, 102 and 103 keep this generic title. For example, 102 switches it
        // to the font-size title.
        int titleRes = StringIds.pickerTitle;

        switch (pickerType) {
            case 101: {
                titleRes = StringIds.pickerTitleEncoding;
                break;
            }

            case 102: {
                titleRes = StringIds.pickerTitleFontSize;
                break;
            }

            case 103: {
                titleRes = StringIds.pickerTitleFtpProtocol;
                break;
            }
        }

        TextView titleTextView = (TextView)getView().findViewById(ViewIds.itemPickerTitle);
        titleTextView.setText(titleRes);
    }

}
