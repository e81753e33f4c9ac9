/*
 * Supplies the Tools section of the home list: a header titled from resources and four or five
 * tool rows, the fifth being the remove-ads row shown only to unpaid users. A click on a row
 * reports its position to the listener, which HomeFragment maps to send, receive, transfer, FTP
 * server and upgrade actions.
 */
package ui.home;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.ads.PurchaseHelper;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import app.model2.DrawableIds;
import app.model2.LayoutIds2;
import app.model2.StringIds;

public class ToolsSection extends Section {
  interface ToolClickListener {
    void onToolClick(int which);
  }

  private ToolClickListener listener;
  private Context context;

  ToolsSection(Context context, ToolClickListener listener) {
    super(SectionParameters.builder()
        .itemResourceId(LayoutIds2.homeToolItem)
        .headerResourceId(LayoutIds2.homeSectionHeader)
        .build());
    this.context = context;
    this.listener = listener;
  }

  /**
   * A new PurchaseHelper is asked each time the count is read: paid users get 4 rows, hiding the
   * remove-ads row at position 4, and unpaid users get 5.
   */
  @Override
  public int getContentItemsTotal() {
    PurchaseHelper purchaseHelper = new PurchaseHelper(context);

    if (purchaseHelper.isPaidVersion()) {
      return 4;
    }

    return 5;
  }

  @Override
  public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
    return new TitleViewHolder(view);
  }

  @Override
  public RecyclerView.ViewHolder getItemViewHolder(View view) {
    return new ItemViewHolder(view);
  }

  @Override
  public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    TitleViewHolder titleVH = (TitleViewHolder) holder;
    titleVH.titleView.setText(context.getText(StringIds.tools));
  }

  @Override
  public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
    ItemViewHolder itemHolder = (ItemViewHolder) holder;

    // set icons
    if (position == 0) {
      itemHolder.icon.setImageResource(DrawableIds.nearbySendIcon);
      itemHolder.titleText.setText(StringIds.nearbySend);
    } else if (position == 1) {
      itemHolder.icon.setImageResource(DrawableIds.nearbyReceiveIcon);
      itemHolder.titleText.setText(StringIds.nearbyReceive);
    } else if (position == 2) {
      itemHolder.icon.setImageResource(DrawableIds.fileTransferIcon);
      itemHolder.titleText.setText(StringIds.fileTransfer);
    } else if (position == 3) {
      itemHolder.icon.setImageResource(DrawableIds.ftpServerIcon);
      itemHolder.titleText.setText(StringIds.ftpServer);
    } else if (position == 4) {
      itemHolder.icon.setImageResource(DrawableIds.removeAdsIcon);
      itemHolder.titleText.setText(StringIds.removeAds);
    }

    // click handler
    itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reports the bound position as which, so any change to the row order here must be matched
        // in HomeFragment.
        listener.onToolClick(position);
      }
    });
  }
}
