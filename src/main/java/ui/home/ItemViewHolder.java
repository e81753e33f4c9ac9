/*
 * Caches the views of one home list row, shared by LocalStorageSection and ToolsSection, so
 * binding sets icon, texts and click handler without repeated lookups.
 */
package ui.home;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.ViewIds;

class ItemViewHolder extends RecyclerView.ViewHolder {
    View rootView;
    ImageView icon;
    TextView titleText;
    TextView subtitleText;
    ImageButton moreButton;

    ItemViewHolder(View view) {
      super(view);
      // rootView is the view the sections attach their click listeners to.
      rootView = view.findViewById(ViewIds.itemContainer);
      icon = (ImageView) view.findViewById(ViewIds.itemIcon);
      titleText = (TextView) view.findViewById(ViewIds.itemTitle);
      subtitleText = (TextView) view.findViewById(ViewIds.itemSubtitle);
      moreButton = (ImageButton) view.findViewById(ViewIds.itemMoreButton);
    }
  }
