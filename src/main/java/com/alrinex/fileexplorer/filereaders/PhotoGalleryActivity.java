/*
 * Shows a full-screen, swipeable gallery of the image entries passed in the launching intent, with
 * share, open-in and delete in the options menu. onCreate reads the server info, entry list and
 * start index, then connects a PageAdapter to the pager. The adapter inflates one page per
 * position and starts loadImage, which uses an already scaled screen file or builds one with
 * ImageResizer, downloading remote entries first. currentIndex follows the selected page and sets
 * the title and the delete target. A successful delete removes the entry and makes the pager
 * rebuild its pages, and finishing reports whether anything was deleted.
 */
package com.alrinex.fileexplorer.filereaders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.alrinex.common.FileUtils;
import com.alrinex.common.ImageResizer;
import com.alrinex.fileexplorer.FileEntry;
import com.alrinex.fileexplorer.ProtocolTypes;
import com.alrinex.fileexplorer.ResourceIds;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.cache.CacheUtils;
import com.alrinex.fileexplorer.operations.FileOperator;
import com.alrinex.fileexplorer.operations.FileOps;
import com.alrinex.fileexplorer.operations.OperationResult;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.b.c;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoGalleryActivity extends BaseActivity {

	private ServerInfo serverInfo;
	private ArrayList<FileEntry> metadataList;
	private int currentIndex;
	/**
	 * Bound in pixels passed to ImageResizer as both width and height limits; set once in onCreate
	 * from computeScreenSize.
	 */
	private int screenSize;
	private PageAdapter pageAdapter;
	/**
	 * True only during the notifyDataSetChanged call after a delete, so getItemPosition returns
	 * POSITION_NONE and the pager drops and re-creates its pages.
	 */
	private boolean adapterRefreshing;
	/**
	 * Set after any successful delete; finishWithResult turns it into result code 2001 instead of
	 * RESULT_OK.
	 */
	private boolean fileDeleted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serverInfo = (ServerInfo) getIntent().getSerializableExtra(
				"INTENT_EXTRA_SERVER_INFO");
		metadataList = (ArrayList<FileEntry>) getIntent().getSerializableExtra(
				"INTENT_EXTRA_METADATA_LIST");
		currentIndex = getIntent().getIntExtra(
				"INTENT_EXTRA_INDEX", 0);
		screenSize = computeScreenSize();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(ResourceIds.layout.photo_gallery_activity);

		pageAdapter = new PageAdapter();
		HackyViewPager pager = (HackyViewPager) findViewById(ResourceIds.id.photo_gallery_viewpager);
		pager.setAdapter(pageAdapter);
		// The start index must lie inside metadataList, because the title lookup below indexes the
		// list with it directly.
		pager.setCurrentItem(currentIndex);
		setTitle(metadataList.get(currentIndex).getName());

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Positions at or past the end of the list are ignored, so a stale position cannot
				// index past a list that has shrunk.
				if (position < metadataList.size()) {
					currentIndex = position;
					FileEntry metadata = metadataList.get(position);
					setTitle(metadata.getName());
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(ResourceIds.menu.photo_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String path = null;
		// A path is resolved for every item except the actions entry. For remote servers it is the
		// path of the local copy from FileOps.getLocalCopy, so share and open-in act on that file.
		if (item.getItemId() != ResourceIds.id.photo_menu_actions) {
			HackyViewPager pager = (HackyViewPager) findViewById(ResourceIds.id.photo_gallery_viewpager);
			int index = pager.getCurrentItem();
			if (index < metadataList.size()) {
				FileEntry metadata = metadataList.get(index);
				if (ProtocolTypes.ProtocolTypeLocal.equals(serverInfo.getProtocolType())) {
					path = metadata.getPath();
				} else {
					path = FileOps.getLocalCopy(metadata,
							serverInfo).getPath();
				}
			}
		}

		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finishWithResult();
		} else if (itemId == ResourceIds.id.photo_menu_share) {
			if (path != null) {
				shareFile(path, getMimeType(path));
			}
		} else if (itemId == ResourceIds.id.photo_menu_open_in) {
			if (path != null) {
				openInOtherApp(path, getMimeType(path));
			}
		} else if (itemId == ResourceIds.id.photo_menu_delete) {
			// Delete targets currentIndex, which onPageSelected keeps in step with the pager,
			// rather than the index read above.
			confirmDelete(metadataList.get(currentIndex));
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	private void finishWithResult() {
		if (fileDeleted) {
			// 2001 is a result code distinct from RESULT_OK, and it is returned once any file was
			// deleted during this visit.
			setResult(2001);
		} else {
			setResult(RESULT_OK);
		}
		this.finish();
	}

	/**
	 * The entry is captured when the dialog is built. Only the positive button acts; the negative
	 * one just dismisses the dialog.
	 */
	private void confirmDelete(final FileEntry entry) {
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(
				PhotoGalleryActivity.this);
		deleteDialog.setTitle(ResourceIds.string.confirm);
		deleteDialog.setMessage(ResourceIds.string.file_delete_confirmation);
		deleteDialog.setPositiveButton(ResourceIds.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteFile(entry);
					}
				});
		deleteDialog.setNegativeButton(ResourceIds.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		deleteDialog.create().show();
	}

	private void deleteFile(FileEntry entry) {
		// The delete runs on a background thread through the operator from FileOps.createOperator.
		// target is kept so onPostExecute removes that same entry from the list.
		new AsyncTask<FileEntry, Void, OperationResult>() {
			FileEntry target;

			@Override
			protected OperationResult doInBackground(FileEntry... params) {
				target = params[0];
				FileOperator fileOps = FileOps.createOperator(
						PhotoGalleryActivity.this, serverInfo, null);
				ArrayList<FileEntry> targets = new ArrayList<FileEntry>();
				targets.add(target);
				OperationResult result = fileOps.delete(targets);
				return result;
			}

			@Override
			protected void onPreExecute() {
				findViewById(ResourceIds.id.photo_page_progress).setVisibility(
						View.VISIBLE);
			}

			@Override
			protected void onPostExecute(OperationResult result) {
				findViewById(ResourceIds.id.photo_page_progress).setVisibility(
						View.GONE);
				if (result.success) {
					fileDeleted = true;
					// With more than one entry, the deleted one is removed and the pages are
					// rebuilt. Deleting the last entry closes the gallery, since no page would
					// remain. A failed delete changes nothing.
					if (metadataList.size() > 1) {
						metadataList.remove(target);
						adapterRefreshing = true;
						pageAdapter.notifyDataSetChanged();
						adapterRefreshing = false;
						HackyViewPager pager = (HackyViewPager) findViewById(ResourceIds.id.photo_gallery_viewpager);
						// The current item is read again after the refresh because removal can
						// shift which page the pager shows.
						currentIndex = pager.getCurrentItem();
						setTitle(metadataList.get(currentIndex).getName());
					} else {
						finishWithResult();
					}
				}
			}
		}.execute(entry);
	}

	/**
	 * Takes the longer display side, scales it by 1.3 and caps the result at 3500. For example,
	 * 1080×1920 gives 1920 × 1.3 = 2496, and a 3000-pixel long side gives 3900, which is capped to
	 * 3500.
	 */
	private int computeScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display d = getWindowManager().getDefaultDisplay();
		d.getMetrics(metrics);

		int result;

		if (metrics.widthPixels > metrics.heightPixels) {
			result = (int) (metrics.widthPixels * 1.3);
		} else {
			result = (int) (metrics.heightPixels * 1.3);
		}
		if (result > 3500) {
			result = 3500;
		}
		return result;
	}

	private String getMimeType(String path) {
		String type = FileUtils.getMimeType(path);
		if (type == null) {
			type = "image/*";
		}
		return type;
	}

	/**
	 * For local servers the path is the cache directory, "/", the server id and the entry's full
	 * path. For remote servers the caller passes the local copy, so the screen file sits beside
	 * the downloaded file. Both forms append "_screen." and the value c.j returns for the entry
	 * name.
	 */
	private String getScreenFilePath(FileEntry entry) {
		String extension = c.j(entry.getName());
		String screenPath;
		if (ProtocolTypes.ProtocolTypeLocal.equals(serverInfo.getProtocolType())) {
			screenPath = new StringBuffer().append(CacheUtils.getCacheDirPath()).append("/")
					.append(serverInfo.getId()).append(entry.getPath())
					.append("_screen.").append(extension).toString();
		} else {
			screenPath = entry.getPath() + "_screen." + extension;
		}
		return screenPath;
	}

	/**
	 * Each page object is the inflated view itself, which is why isViewFromObject compares by
	 * identity and destroyItem removes the object as a view.
	 */
	class PageAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int index) {
			View page = createPage(container, index);
			return page;
		}

		@Override
		public int getCount() {
			return metadataList.size();
		}

		public View createPage(ViewGroup container, int index) {
			final FileEntry entry = metadataList.get(index);
			View page = getLayoutInflater().inflate(
					ResourceIds.layout.photo_page, container, false);

			PhotoView imageView = (PhotoView) page
					.findViewById(ResourceIds.id.photo_page_pv);
			imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					onPhotoTap();
				}
			});
			// The spinner stays visible until loadImage's onPostExecute hides it, whether or not
			// the load worked.
			page.findViewById(ResourceIds.id.photo_page_progress)
					.setVisibility(View.VISIBLE);
			container.addView(page);
			loadImage(page, entry);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int index, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			if (adapterRefreshing) {
				return POSITION_NONE;
			}
			// Outside a delete refresh, existing pages keep their positions and are not rebuilt.
			return POSITION_UNCHANGED;
		}

		/**
		 * Resolves a remote entry to its local copy and prefers an existing screen file. Otherwise
		 * it scales the original (local) or the downloaded copy (remote) and saves the result as
		 * the screen file for later visits.
		 */
		private void loadImage(View page, FileEntry entry) {
			new AsyncTask<Object, Void, Object>() {
				View pageView;
				FileEntry target;

				@Override
				protected Object doInBackground(Object... params) {
					pageView = (View) params[0];
					target = (FileEntry) params[1];
					FileEntry newEntry = target;
					if (!ProtocolTypes.ProtocolTypeLocal.equals(serverInfo.getProtocolType())) {
						newEntry = FileOps
								.getLocalCopy(target, serverInfo);
					}

					Bitmap bitmap = null;
					String screenPath = getScreenFilePath(newEntry);
					File file = new File(screenPath);
					if (file.exists()) {
						bitmap = BitmapFactory.decodeFile(screenPath);
					} else if (ProtocolTypes.ProtocolTypeLocal.equals(serverInfo
							.getProtocolType())) {
						ImageResizer resizer = new ImageResizer(
								target.getPath(), screenSize, screenSize);
						bitmap = resizer.decode();
						if (bitmap != null) {
							resizer.save(screenPath);
						}
					} else {
						FileOperator fileOps = FileOps
								.createOperator(PhotoGalleryActivity.this, serverInfo, null);
						boolean success = true;
						// needsDownload lets an existing local copy be reused without fetching it
						// again.
						if (fileOps.needsDownload(target, newEntry)) {
							success = fileOps.download(target, newEntry, null).success;
						}
						// A failed download or a missing local file returns null, and
						// onPostExecute then shows the placeholder and the failure toast.
						if (!success || !new File(newEntry.getPath()).exists()) {
							return bitmap;
						}

						ImageResizer resizer2 = new ImageResizer(
								newEntry.getPath(), screenSize, screenSize);
						bitmap = resizer2.decode();
						if (bitmap != null) {
							resizer2.save(screenPath);
						}
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Object result) {
					if (pageView == null) {
						return;
					}
					PhotoView imageView = (PhotoView) pageView
							.findViewById(ResourceIds.id.photo_page_pv);
					// Any non-bitmap result, including null, shows the empty drawable and a short
					// failure toast.
					if (result != null && result instanceof Bitmap) {
						imageView.setImageBitmap((Bitmap) result);
					} else {
						imageView.setImageResource(ResourceIds.drawable.empty);
						Toast.makeText(PhotoGalleryActivity.this,
								ResourceIds.string.image_load_failure,
								Toast.LENGTH_SHORT).show();
					}
					pageView.findViewById(ResourceIds.id.photo_page_progress)
							.setVisibility(View.GONE);
				}
			}.execute(page, entry);
		}
	}
}
