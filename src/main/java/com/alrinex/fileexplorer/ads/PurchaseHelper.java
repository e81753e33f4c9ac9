/*
 * Reads a boolean resource to tell whether this build is the paid one, and shows a dialog offering
 * an upgrade. Confirming the dialog opens the store listing for the app's package, first through
 * the market scheme and then, if no app handles that, through the web URL in a browser. Both calls
 * use the context given to the constructor.
 */
package com.alrinex.fileexplorer.ads;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.util.MediaTypes;

import app.model2.AppConstants;
import app.model2.MenuIds;
import app.model2.StringIds;

public class PurchaseHelper
{
	private Context context;
	private ProgressDialog progressDialog;
	
	private static final long ONE_DAY_MILLISECONDS = 1000 * 60 * 60 * 24;

	public PurchaseHelper(Context context)
	{
		this.context = context;
	}

	public boolean isPaidVersion()
	{
		// Read from resources on every call, not cached in a field.
		return context.getResources().getBoolean(MenuIds.paidVersion);
	}
	
	public void showUpgradeDialog()
	{
		AlertDialog alert = new AlertDialog.Builder(context)
			.setTitle(StringIds.upgradeTitle)
			.setMessage(StringIds.upgradeMessage)
			.setNegativeButton(StringIds.cancel, null)
			.setPositiveButton(StringIds.upgrade, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// A market URI needs an installed store app, and if none resolves it,
					// startActivity throws and the web fallback below runs.
					Uri uri = Uri.parse("market://details?id=" + AppConstants.packageName);
					try
					{
						// open the app's page in the Play Store app
						context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (Exception e)
					{
						// no store app available, fall back to the web page
						try
						{
							uri = Uri.parse("https://play.google.com/store/apps/details?id=" + AppConstants.packageName);
							context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
						catch (Exception e2)
						{
							// If even a browser can't open the page, the failure is only logged,
							// and the dialog has already closed since the button dismissed it.
							MediaTypes.logException(e2);
						}
					}
				}
			})
			.create();
        // The dialog closes only through a button or the back key.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
	}
}
