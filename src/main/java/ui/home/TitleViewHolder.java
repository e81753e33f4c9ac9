/*
 * Holds the section title TextView that ToolsSection's header binding writes its heading into.
 */
package ui.home;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.ViewIds;

class TitleViewHolder extends RecyclerView.ViewHolder {
  TextView titleView;

  TitleViewHolder(View view) {
    super(view);
    titleView = (TextView) view.findViewById(ViewIds.sectionTitle);
  }
}
